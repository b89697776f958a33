/*
 * ComponentLogger that writes each call's text to standard output and stays enabled whatever
 * setEnabled is given.
 */
package com.solritra.common.logging;

import java.util.Arrays;

public class SystemOutComponentLogger implements ComponentLogger
{
	private String component;
	private String prettyName;
	
	public SystemOutComponentLogger(String component, String prettyName)
	{
		this.component = component;
		this.prettyName = prettyName;
	}
	
	public String getComponent()
	{
		return component;
	}

	public String getPrettyName()
	{
		return prettyName;
	}

	/**
	 * Ignored: isEnabled always returns true, so registry toggles have no effect on this logger.
	 */
	public void setEnabled(boolean set)
	{
		// Always enabled
	}

	public boolean isEnabled()
	{
		return true;
	}

	public void println(String statement)
	{
		System.out.println(statement);
	}

	public void println(Throwable t)
	{
		System.out.println(t);
	}

	public void printException(Throwable t, String where)
	{
		System.out.println(where);
		System.out.println(t);
	}

	/**
	 * The array is printed in bracketed form, so {1, "a"} gives [1, a].
	 */
	public void println(String debuginfo, Object[] debug)
	{
		System.out.println(debuginfo);
		System.out.println(Arrays.toString(debug));
	}

	/**
	 * Prints only the description; no stack trace is captured or printed.
	 */
	public void printStackTrace(String description)
	{
		System.out.println(description);
	}
}
