/*
 * Holds the process-wide CRMErrorCallback. It starts with a default that names unknown error
 * types, adds no context and escalates by throwing a RuntimeException, and setCRMErrorCallback
 * replaces it.
 */
package com.solritra.common.logging;

import com.solritra.common.BaseModule;

/**
 * An interface to everything in the logging package.
 **/
public class LoggingModule extends BaseModule
{
	private static LoggingModule instance = new LoggingModule();

	public static LoggingModule getInstance()
	{
		return instance;
	}

	private CRMErrorCallback crmErrorCallback;

	public LoggingModule()
	{
		this.crmErrorCallback = new DefaultCRMErrorCallback();
	}

	public void setCRMErrorCallback(CRMErrorCallback crmErrorCallback)
	{
		this.crmErrorCallback = crmErrorCallback;
	}

	public CRMErrorCallback getCrmErrorCallback()
	{
		return crmErrorCallback;
	}

	private class DefaultCRMErrorCallback implements CRMErrorCallback
	{
		public String getErrorName(int errorType)
		{
			return "ERROR-UNKNOWN-" + Integer.toString(errorType);
		}

		public void addContext(CRMError err)
		{
		}

		/**
		 * Picks the exception from what the error carries: message and cause when both exist,
		 * otherwise the cause alone or the message alone. With neither, it builds a message from
		 * the type, so type 42 gives UNKNOWN-ERROR-TYPE-42.
		 */
		public void escalateError(CRMError err)
		{
			String msg = err.getMessage();
			Throwable th = err.getThrowable();
			if ( th != null )
				{
					if ( msg != null )
					{
						throw new RuntimeException(msg, th);
					}
					else
					{
						throw new RuntimeException(th);
					}
				}
			else if ( msg != null )
			{
				throw new RuntimeException(msg);
			}
			else
			{
				int errcode = err.getType();
				msg = "UNKNOWN-ERROR-TYPE-" + Integer.toString(errcode);
				throw new RuntimeException(msg);
			}
		}
	}
}
