/*
 * Unchecked exception for failed node or component lookups; DumpList catches it and falls back to
 * numeric ids.
 */
package com.solritra.common.dump;

/**
 *	Exceptions during retrieving Dump Information
 */
public class DumpInfoException extends RuntimeException
{
	public DumpInfoException()
	{
	}

	public DumpInfoException(String message)
	{
		super(message);
	}

	public DumpInfoException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DumpInfoException(Throwable cause)
	{
		super(cause);
	}
}
