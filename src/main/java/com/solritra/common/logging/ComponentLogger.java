package com.solritra.common.logging;

/**
 * Interface that defines the methods for component(module/subsystem specific) logging functions.
 **/

public interface ComponentLogger
{
	/**
	 * getComponent is the registry key. An enabled logger registered as THREAD makes Errors prefix
	 * thread names.
	 */
	public String getComponent();
	public String getPrettyName();
	
	public void setEnabled(boolean set);
	public boolean isEnabled();
	
	public void println(String s);
	public void println(Throwable t);
	public void printException(Throwable t, String s);
	public void println(String debuginfo, Object[] debug);
	public void printStackTrace(String errorMessage);
}
