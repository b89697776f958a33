/*
 * Checks ReplyHandler filter lists, written as field~pattern entries separated by ';', with an
 * optional character range in brackets after the field. The tests cover which replies a list
 * accepts, the match result it stores in the reply, and which lists createFilters refuses. Reply
 * holds named fields in a map and keeps whatever match result the handler gives it.
 */
package com.solritra.common.receiver;

import com.solritra.TestHost;
import com.solritra.common.regexp.MatchResult;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class ReplyHandlerTest {

    static class Handler extends ReplyHandler {
        /**
         * Fills the inherited messageFilters from the filter string.
         */
        Handler(String filters) { messageFilters = createFilters(filters); }
    }

    static class Reply implements IReplyHandlerMatchInfo {
        final Map<String, String> fields = new HashMap<>();
        MatchResult result;
        Reply(String subject, String body) { fields.put("subject", subject); fields.put("body", body); }
        public void setMatchResult(MatchResult result) { this.result = result; }
        public MatchResult getMatchResult() { return result; }
        public String getFieldToMatch(String fieldType) { return fields.get(fieldType); }
    }

    @Test
    public void filtersMatchTheirFieldWithinTheRange() {
        TestHost.install();
        Handler handler = new Handler("subject~^out of (\\w+);body(12)~unsubscribe");
        Reply reply = new Reply("Out of Office until Monday", "hello");
        // The pattern is written in lower case yet matches "Out of Office", so matching ignores
        // case; group 1 holds the captured word.
        assertTrue(handler.isApplicable(reply));
        assertEquals("Office", reply.getMatchResult().group(1));

        // The subject filter fails on "hi" but the body filter matches, so one matching filter is
        // enough.
        assertTrue(handler.isApplicable(new Reply("hi", "unsubscribe me")));
        Reply late = new Reply("hi", "please do unsubscribe me");
        // Range 12 limits the body search to its first 12 characters. "unsubscribe" at index 0
        // ends at 11 and fits, but in this body it starts at 10 and would end at 21.
        assertFalse(handler.isApplicable(late));
        // No filter matched, so no match result was set.
        assertNull(late.getMatchResult());
    }

    @Test
    public void allSearchesEveryField() {
        TestHost.install();
        Reply reply = new Reply("x", "body text");
        reply.fields.put("from", "mailer-daemon@example.com");
        assertTrue(new Handler("ALL~MAILER-DAEMON").isApplicable(reply));
        // ALL searches every field, and here it finds the from field; group 0 keeps the field's
        // own case.
        assertEquals("mailer-daemon", reply.getMatchResult().group(0));
    }

    @Test
    public void badOrEmptyFilterListsAreRejected() {
        TestHost.install();
        // A list with no tilde, an empty list, a field with an unclosed bracket and a pattern that
        // does not compile are each refused with IllegalArgumentException.
        for (String filters : new String[] {"none", "", "subject~ok;no tilde", "subject(x~ok", "body~(unclosed"}) {
            try {
                ReplyHandler.createFilters(filters);
                fail(filters);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
