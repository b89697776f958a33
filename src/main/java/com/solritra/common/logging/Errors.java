package com.solritra.common.logging;

import com.solritra.common.lib.Util;

/**
 * The <code>Errors</code> class reports error conditions to the configured logger.
 **/

public final class Errors
{
	private static Logger logger = null;

	public static void setLogger(Logger logger)
	{
		Errors.logger = logger;
	}

	/**
	 * This sends the error message, prefixed with the module name, to the log.
	**/
	public static void println(String module, String error)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("[").append(module).append("] ");
		println(buffer.append(error).toString());
	}
	
	/**
	 * This sends the error message to the log.
	**/
	public static final void println(String error)
	{
		justPrintln("ERROR: " + error);
	}

	public static final void justPrintln(String statement)
	{
		// The THREAD logger is looked up on every call, so enabling it takes effect at once. For
		// example, "ERROR: x" from thread main becomes "[main] ERROR: x".
		boolean addThreadNameToError = ComponentLoggerRegistry.isLoggerEnabled("THREAD");

		// Display the name of the thread which encountered the error
		if (addThreadNameToError)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("[").append(Thread.currentThread().getName()).append("] ");
			statement = buffer.append(statement).toString();
		}

		// Until setLogger is called with a non-null logger, output goes to Log.
		if (logger == null)
		{
			Log.println(statement);
		}
		else
		{
			logger.log(statement);
		}
	}

	/**
	 * This sends the exception, its description and its stack trace to the log.
	**/
	public static final void println(Throwable t, String description)
	{
		// A null throwable writes nothing.
		if (t != null)
		{
			// Reports the exception thrown inside the static initializer instead of its wrapper.
			if (t instanceof ExceptionInInitializerError)
				t = ((ExceptionInInitializerError) t).getException();
			println((description != null ? description + ": " : "") + t + " (\"" + t.getMessage() + "\")" +
				Util.newLine + Util.getStackTrace(t));
		}
	}
	
	/**
	 * This sends the error message to the log.
	**/
	public static final void println(Throwable t)
	{
		println(t, null);
	}

	/**
	 * This sends a stack trace to the log.  This should always be called
	 * with a call stack description string.
	**/
	public static final void printStackTrace(String stackDescription)
	{
		// The exception exists only to capture the current stack and is never thrown.
		println(new Exception("Stack trace"), stackDescription);
	}

	/**
	 * Escalates the error as a critical <code>CRMError</code>.
	**/
	public static final void escalateCritical(Throwable t, String description)
	{
		new CRMError(3007, description, t).escalateCritical();
	}
	
	public static final void escalateCritical(String description)
	{
		// The new Throwable records the caller's stack for the escalation.
		escalateCritical(new Throwable(), description);
	}
	
	/**
	 * Escalates the error as a critical <code>CRMError</code>.
	**/
	public static final void escalateCritical(Throwable t)
	{
		escalateCritical(t, null);
	}
}
