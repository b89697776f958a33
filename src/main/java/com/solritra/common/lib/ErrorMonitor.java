package com.solritra.common.lib;

import com.solritra.common.logging.CRMError;

import java.util.ArrayList;

/**
 * Counts failures since the last success and escalates an error when the count reaches one of
 * the thresholds given by addEscalation.
 */
public class ErrorMonitor
{
    private int failures = 0;
    private ArrayList<int[]> escalations = new ArrayList<int[]>();

    /**
     * The count'th failure in a row escalates a CRMError of errorType.
     */
    public synchronized void addEscalation(int count, int errorType)
    {
        escalations.add(new int[] {count, errorType});
    }

    public synchronized void succeeded()
    {
        failures = 0;
    }

    public void failed()
    {
        failed(null);
    }

    public void failed(String reason)
    {
        ArrayList<Integer> errorTypes = new ArrayList<Integer>();
        int count;
        synchronized (this) {
            count = ++failures;
            for (int[] escalation : escalations)
                if (escalation[0] == count)
                    errorTypes.add(escalation[1]);
        }
        String message = count + " failures in a row" + (reason != null ? ": " + reason : "");
        for (int errorType : errorTypes)
            new CRMError(errorType, message).escalate();
    }
}
