/*
 * Checks how a CRMError reaches the logger and the host's escalation callback, that a
 * LoggingModule's default callback throws, how ErrorMonitor escalates as failures build up, and
 * that Assertions.kcassert throws only while active. logged collects the lines from the logger
 * that the tests install.
 */
package com.solritra.common.logging;

import com.solritra.TestHost;
import com.solritra.common.lib.ErrorMonitor;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.*;

public class ErrorsTest {
    private final ArrayList<String> logged = new ArrayList<>();

    @After
    public void restoreLogger() {
        // Resets the logger after each test so that a later test does not write into this test's
        // list.
        Errors.setLogger(null);
    }

    @Test
    public void warningIsLoggedAndReturnsWhileEscalateReachesTheCallback() {
        TestHost host = TestHost.install();
        Errors.setLogger(logged::add);
        new CRMError(1027, "slow pool").escalateWarning();
        assertEquals(1, logged.size());
        assertTrue(logged.get(0), logged.get(0).startsWith("ERROR: WARNING ERR-1027: slow pool"));
        // A warning is only logged, and the host's escalation list stays empty.
        assertTrue(host.escalated.isEmpty());

        Exception cause = new Exception("boom");
        new CRMError(3006, cause).escalateCritical();
        // A critical error reaches the host's callback carrying the cause it was built from.
        assertSame(cause, host.escalated.get(0).getThrowable());
    }

    @Test
    public void defaultCallbackThrows() {
        CRMError error = new CRMError(42, "bad");
        try {
            new LoggingModule().getCrmErrorCallback().escalateError(error);
            fail();
        } catch (RuntimeException e) {
            assertEquals("bad", e.getMessage());
        }
    }

    @Test
    public void errorMonitorEscalatesAtEachThresholdOnceUntilASuccess() {
        TestHost host = TestHost.install();
        ErrorMonitor monitor = new ErrorMonitor();
        monitor.addEscalation(2, 1016);
        monitor.addEscalation(3, 3025);
        // Failure 1 is below both thresholds. Failure 2 reaches 2 and escalates 1016 with the
        // given text. Failure 3 reaches 3 and escalates 3025, and failure 4 adds nothing. After
        // succeeded the count starts again, so the second failure after it escalates 1016 once
        // more.
        monitor.failed();
        assertTrue(host.escalated.isEmpty());
        monitor.failed("refused");
        assertEquals(1016, host.escalated.get(0).getType());
        assertTrue(host.escalated.get(0).getMessage().contains("refused"));
        monitor.failed();
        monitor.failed();
        assertEquals(2, host.escalated.size());
        assertEquals(3025, host.escalated.get(1).getType());
        monitor.succeeded();
        monitor.failed();
        assertEquals(2, host.escalated.size());
        monitor.failed();
        assertEquals(3, host.escalated.size());
    }

    @Test
    public void failedAssertionThrowsOnlyWhenActive() {
        Assertions.setAssertActive(false);
        // While inactive, a false condition is ignored.
        Assertions.kcassert(false, "ignored");
        Assertions.setAssertActive(true);
        try {
            Assertions.kcassert(false, "checked");
            fail();
        } catch (AssertionFailure e) {
            assertEquals("checked", e.getMessage());
        }
    }
}
