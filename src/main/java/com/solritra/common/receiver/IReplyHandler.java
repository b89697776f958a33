/*
 * Contract for deciding whether a handler should process a given message.
 */
package com.solritra.common.receiver;

public interface IReplyHandler
{
	public boolean isApplicable(IReplyHandlerMatchInfo msg);
}
