package com.solritra.smtp.receiver;

import com.solritra.common.logging.ComponentLoggerRegistry;

import java.io.InputStream;

/**
 * This class is responsible for parsing DSN mail bounce back reports, when such information
 * is available in the Reply Message.
 */

public class DSNBounce {


    /**
     * Default Constructor
     *
     */
    public DSNBounce() {


    }
    /**
     * This method extracts dsn fields from the DSN content and increments the
     * counters, if the message is undeliverable.
     * @param rp Received Reply Message.
     * @return true if the message was handled by the DSN handler.
     */
    public boolean isApplicable (ISMTPReceivedMessage rp){
        // A null stream means the message has no DSN report; the method then logs and returns
        // false.
        InputStream reportContentStream = rp.getReportBody();
        if(null != reportContentStream) {
            DSNReport dsnReport = new DSNReport(reportContentStream);
            String action = dsnReport.getAction();
            int statusClassCode  = dsnReport.getClassCode();
            // Only a "failed" action (any letter case) with status class 4 or 5 counts as a
            // bounce. A failed action with another class, or with no status (-1), falls to the
            // next branch.
            if ((null != action) &&  action.equalsIgnoreCase(DSNReport.ACTION_FAILED)
                    && ((statusClassCode == 5) || (statusClassCode == 4) )){
                // check for flow deny
                String diagCode = dsnReport.getDiagnosticCode();
                if (diagCode != null){
                    // Lowercased so that "FlowDeny" or "FLOWDENY" in the diagnostic code also
                    // matches.
                    diagCode = diagCode.toLowerCase();
                }
                if ( (diagCode != null) && (diagCode.indexOf("flowdeny") >= 0)){
                    // This message has remote deny bcos of flow deny.
                    ComponentLoggerRegistry.getComponentLogger("MRV").println(
                            "DSN handler detected FLOWDENY; DSN Ignored: " + getDSNKeyMatch(dsnReport));

                    // Flow-deny failures return false with no flags set, as if no DSN handler took
                    // the message.
                    return false;
                }

                ComponentLoggerRegistry.getComponentLogger("MRV").println(
                        "Handled by DSN handler, Permanent bounce detected, " + getDSNKeyMatch(dsnReport));
                rp.setDSNActionFailed(true);
                // Class 4 still marks the action failed, but not as permanent.
                rp.setDSNPermanentFailure(statusClassCode == 5);
                rp.setBouncedError(dsnReport.getStatus());
                rp.setDSNKeyMatch(getDSNKeyMatch(dsnReport));
                incrementCounters();
                return true;
            } else if(null != action) {
                ComponentLoggerRegistry.getComponentLogger("MRV").println(
                        "Handled by DSN handler, Action Field : " + action);
                rp.setDSNActionFailed(false);
                return true;
            }
        } else {
            ComponentLoggerRegistry.getComponentLogger("MRVV").println(
                    "Not Handled by DSN handler, No DSN report in this Message");
        }
        // Also reached when a report exists but has no Action field.
        return false;
    }
    /**
     * This method increments stats for delivery status.
     */
    protected void incrementCounters() {
    }
    private String getDSNKeyMatch (DSNReport dsnReport) {
        return "DSN Bounce: action = " + dsnReport.getAction() + ", status = " + dsnReport.getStatus() + ", diagnostic-code = " + dsnReport.getDiagnosticCode();

    }
}
