/*
 * Hooks for naming error types, adding context to errors and escalating them.
 */
package com.solritra.common.logging;

public interface CRMErrorCallback {
	public String getErrorName(int errorType);
	
	public void addContext(CRMError error);
	
	public void escalateError(CRMError error);
}
