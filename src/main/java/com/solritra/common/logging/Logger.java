/*
 * Single-method sink for log lines; Errors uses one when set.
 */
package com.solritra.common.logging;

public interface Logger
{
	public void log(String msg);
}
