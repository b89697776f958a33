/*
 * Adds a day total to a persistent counter, kept beside the resettable slice value. Each increment
 * or long add updates both the snapshot and totalValue. Once 86,400,000 ms have passed since the
 * stored day boundary, the total restarts from the new amount and the boundary moves to the
 * current day. Its dump adds the total and the date that total counts from.
 */
package com.solritra.common.counter;

import com.solritra.common.lib.CRMTime;
import com.solritra.common.logging.Assertions;

import java.util.Date;

public class DurableCounter extends Counter {

    private long totalValue = 0;
    private Date currentDate = CRMTime.getCurrentDate();
    /**
     * Boundary computed by CRMTime.truncToDay from currentDate; the day check measures from here.
     */
    private long midnightYesterday = CRMTime.truncToDay(currentDate).getTime();

    public DurableCounter(CounterDefinition counterDefinition) {
        super(counterDefinition);
    }

    @Override
    public long getTotalValue() {
        return totalValue;
    }

    public String toString() {
        return "Total Value = " + totalValue + "for date of month" + CRMTime.getDateOfMonth(currentDate);
    }

    @Override
    public CounterDump getCounterDump() {
        DurableCounterDump rc = new DurableCounterDump(getSnapshot().getCounterDefinition());
        rc.setValue(this.getSnapshot().getValue());
        rc.setCountStartTime(this.getSnapshot().getStartTime());
        rc.setTimeElapsed(CRMTime.getCurrentMillis() - this.getSnapshot().getStartTime());
        rc.setTotalValue(totalValue);
        // The total's start is the date set at the last rollover, or at construction.
        rc.setStartTimeForTotal(currentDate.getTime());
        return rc;
    }

    @Override
    public void incrementValue() {
        super.incrementValue();
        // A lock separate from the snapshot's, guarding the three day fields together.
        synchronized (this) {
            // 86400000 millis per day
            if (CRMTime.getCurrentMillis() - midnightYesterday < 86400000L) {
                totalValue++;
            }
            else {
                // For example, with the boundary at 0 and the current time at 90,000,000, the gap
                // is at least 86,400,000, so this increment becomes the first of the new day's
                // total.
                totalValue = 1;
                currentDate = CRMTime.getCurrentDate();
                midnightYesterday = CRMTime.truncToDay(currentDate).getTime();
            }
        }
    }

    /**
     * An overload, not an override. Only calls made through a DurableCounter reference with an
     * integral argument reach it, and addValue(double) still updates only the snapshot.
     */
    public void addValue(long value) {
        super.addValue(value);
        synchronized (this) {
            if (CRMTime.getCurrentMillis() - midnightYesterday < 86400000L) {
                totalValue += value;
            }
            else {
                totalValue = value;
                currentDate = CRMTime.getCurrentDate();
                midnightYesterday = CRMTime.truncToDay(currentDate).getTime();
            }
        }
    }

    /**
     * A long set through a DurableCounter reference resolves here instead of
     * Counter.setValue(double), and it leaves the snapshot untouched.
     */
    public void setValue(long value) {
        Assertions.kcassert(false);
    }

}
