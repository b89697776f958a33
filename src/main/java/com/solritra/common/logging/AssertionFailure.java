/*
 * Unchecked exception that signals a failed assertion, with an optional message.
 */
package com.solritra.common.logging;

public class AssertionFailure extends RuntimeException {
	public AssertionFailure() { }
	public AssertionFailure(String msg) { super(msg); }
}
