/*
 * Feeds delivery status reports to DSNBounce.isApplicable through Reply, which holds the report
 * text and records the flags and strings DSNBounce sets on it. A failed action sets actionFailed,
 * and a status of class 5 also sets permanent. The status goes into bouncedError, and a summary of
 * action, status and diagnostic goes into keyMatch. A delayed report is applicable but not failed,
 * while a FlowDeny diagnostic or a missing body is not applicable at all.
 */
package com.solritra.smtp.receiver;

import com.solritra.TestHost;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import static org.junit.Assert.*;

public class DSNBounceTest {

    static class Reply implements ISMTPReceivedMessage {
        final String report;
        boolean actionFailed, permanent;
        String keyMatch, bouncedError;
        Reply(String report) { this.report = report; }
        /**
         * Builds a new stream on each call, so DSNReport can read the same body again after
         * DSNBounce has; null text means there is no report.
         */
        public InputStream getReportBody() { return report == null ? null : new ByteArrayInputStream(report.getBytes()); }
        public boolean getDSNActionFailed() { return actionFailed; }
        public void setDSNActionFailed(boolean flag) { actionFailed = flag; }
        public boolean getDSNPermanentFailure() { return permanent; }
        public void setDSNPermanentFailure(boolean flag) { permanent = flag; }
        public String getDSNKeyMatch() { return keyMatch; }
        public void setDSNKeyMatch(String m) { keyMatch = m; }
        public String getBouncedError() { return bouncedError; }
        public void setBouncedError(String e) { bouncedError = e; }
    }

    private static Reply report(String action, String status, String diagnostic) {
        // Builds one per-message field, a blank line, then the per-recipient fields whose values
        // appear in keyMatch.
        return new Reply("Reporting-MTA: dns; mx.example.org\r\n\r\nFinal-Recipient: rfc822; gone@example.org\r\n"
                + "Action: " + action + "\r\nStatus: " + status + "\r\nDiagnostic-Code: " + diagnostic + "\r\n");
    }

    @Test
    public void failedReportsAreBouncesPermanentForClassFive() {
        TestHost.install();
        Reply permanent = report("failed", "5.1.1", "smtp; 550 5.1.1: user unknown");
        assertTrue(new DSNBounce().isApplicable(permanent));
        assertTrue(permanent.actionFailed && permanent.permanent);
        assertEquals("5.1.1", permanent.bouncedError);
        assertEquals("DSN Bounce: action = failed, status = 5.1.1, diagnostic-code = smtp; 550 5.1.1: user unknown", permanent.keyMatch);

        // The action matches regardless of case, and a class 4 status leaves permanent false.
        Reply transientFailure = report("FAILED", "4.2.2", "smtp; 452 mailbox full");
        assertTrue(new DSNBounce().isApplicable(transientFailure));
        assertTrue(transientFailure.actionFailed);
        assertFalse(transientFailure.permanent);
    }

    @Test
    public void aLastLineWithNoEndIsReadAndStatusCodesMayHaveSeveralDigits() {
        TestHost.install();
        // The last line lacks CRLF but is still read whole, and status 5.10.12 splits into class
        // 5, subject 10 and detail 12.
        Reply unended = new Reply("Action: failed\r\nStatus: 5.10.12\r\nDiagnostic-Code: smtp; 550 no such user");
        assertTrue(new DSNBounce().isApplicable(unended));
        assertTrue(unended.keyMatch, unended.keyMatch.endsWith("diagnostic-code = smtp; 550 no such user"));

        DSNReport report = new DSNReport(unended.getReportBody());
        assertEquals(5, report.getClassCode());
        assertEquals(10, report.getSubjectCode());
        assertEquals(12, report.getDetailCode());
    }

    @Test
    public void flowDenyDelayedAndMissingReportsAreNotBounces() {
        TestHost.install();
        // A failed class 5 report is still rejected because its diagnostic contains FlowDeny, and
        // actionFailed stays unset.
        Reply flowDeny = report("failed", "5.7.1", "smtp; 550 FlowDeny policy");
        assertFalse(new DSNBounce().isApplicable(flowDeny));
        assertFalse(flowDeny.actionFailed);

        Reply delayed = report("delayed", "4.4.7", "smtp; timeout");
        assertTrue(new DSNBounce().isApplicable(delayed));
        assertFalse(delayed.actionFailed);

        assertFalse(new DSNBounce().isApplicable(new Reply(null)));
    }
}
