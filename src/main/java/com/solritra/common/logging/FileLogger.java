/*
 * Logger that hands every message straight to Log.println.
 */
package com.solritra.common.logging;

public class FileLogger implements Logger
{
	public void log(String msg)
	{
		Log.println(msg);
	}
}
