/*
 * Matches one message field, or several for "all", against a compiled expression, optionally
 * looking only at the first N characters. isApplicable picks the field names and isMatched
 * truncates the text and runs the Matcher. Any hit is written back to the message through
 * setMatchResult.
 */
package com.solritra.common.receiver;

import com.solritra.common.lib.CRMObject;
import com.solritra.common.logging.ComponentLoggerRegistry;
import com.solritra.common.regexp.MatchResult;
import com.solritra.common.regexp.Matcher;
import com.solritra.common.regexp.MatcherException;

import java.io.Serializable;

public class ReplyMessageFilter extends CRMObject implements Serializable {
    private String filterField;
    private String filterExp;
    private long maxFilterRange = 0L;
    private Matcher matcher;

    public ReplyMessageFilter(String field, String fExp, long range) throws MatcherException {
        ComponentLoggerRegistry.getComponentLogger("MRV").println("Adding filter: " + field + ", " + fExp + ":" + range);
        // Lowercased so that "All" or "SUBJECT" in configuration compares equal to the names
        // below.
        this.filterField = field.toLowerCase();
        this.filterExp = fExp;
        this.maxFilterRange = range;
        this.matcher = new Matcher(this.filterExp);
    }

    public String getFilterExp() {
        return this.filterExp;
    }

    public boolean isApplicable(IReplyHandlerMatchInfo msg) {
        // Cleared first so a result from an earlier check does not survive when nothing matches
        // here.
        msg.setMatchResult(null);
        // Fields are tried in the order subject, from, to, body, and the first hit wins.
        if (this.filterField.equals("all")) {
            if (this.isMatched(msg.getFieldToMatch("subject"), this.maxFilterRange, msg)) {
                return true;
            }

            if (this.isMatched(msg.getFieldToMatch("from"), this.maxFilterRange, msg)) {
                return true;
            }

            if (this.isMatched(msg.getFieldToMatch("to"), this.maxFilterRange, msg)) {
                return true;
            }

            if (this.isMatched(msg.getFieldToMatch("body"), this.maxFilterRange, msg)) {
                return true;
            }
        } else if (this.isMatched(msg.getFieldToMatch(this.filterField), this.maxFilterRange, msg)) {
            return true;
        }

        return false;
    }

    private boolean isMatched(String fieldLower, long maxRange, IReplyHandlerMatchInfo msg) {
        if (fieldLower == null) {
            return false;
        } else {
            if (maxRange > 0L) {
                // With range 20 and a 50-character field, only characters 0 to 19 reach the
                // matcher; a range of 0 means the whole field.
                if (maxRange < fieldLower.length()) {
                    fieldLower = fieldLower.substring(0, (int)maxRange);
                }
            }

            this.printDebug(fieldLower, msg);
            MatchResult result = this.matcher.matched(fieldLower);
            if (result == null) {
                return false;
            } else {
                msg.setMatchResult(result);
                return true;
            }
        }
    }

    /**
     * Empty hook, called before matching with the possibly truncated text, for subclasses to
     * override.
     */
    protected void printDebug(String fieldLower, IReplyHandlerMatchInfo msg) {
    }
}
