/*
 * Supplies named message fields to filters and holds their latest match result.
 */
package com.solritra.common.receiver;

import com.solritra.common.regexp.MatchResult;

public interface IReplyHandlerMatchInfo
{
	void setMatchResult(MatchResult result);
	MatchResult getMatchResult();
	String getFieldToMatch(String fieldType);
}
