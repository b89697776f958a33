/*
 * A durable counter's dump, carrying the day total and the time that total began next to the
 * inherited slice value and times. Its row packs both into the value and start columns as
 * "Curr:…/Today:…", which keeps it to the six headers in Counter.counterDumpHeaders. Merging with
 * an earlier durable dump adds the totals.
 */
package com.solritra.common.counter;

import com.solritra.common.dump.DumpRow;
import com.solritra.common.lib.CRMTime;

import java.util.Date;

public class DurableCounterDump extends CounterDump {

    private long totalValue;
    private long startTimeForTotal;

    public DurableCounterDump(CounterDefinition counterDefinition) {
        super(counterDefinition);
    }

    public long getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(long totalValue) {
        this.totalValue = totalValue;
    }

    /**
     * Adds rather than replaces: 40 followed by addTotalValue(2) gives 42.
     */
    public void addTotalValue(long totalValue) {
        this.totalValue += totalValue;
    }

    public long getStartTimeForTotal() {
        return startTimeForTotal;
    }

    public void setStartTimeForTotal(long startTimeForTotal) {
        this.startTimeForTotal = startTimeForTotal;
    }

    @Override
    public DumpRow getDumpRow() {
        DumpRow row = new DumpRow();
        row.addColumn(getCounterDefinition().getCreatorName());
        row.addColumn(getCounterDefinition().getTypeName());
        row.addColumn(getCounterDefinition().getSubtypeName());
        // For a total of 42 the cell ends in "/Today:42", after the current slice value.
        row.addColumn("Curr:" + getValue() + "/Today:" + totalValue);

        // The slice start and the total's start use the same pattern, MM/dd/yy HH:mm:ss.
        String curr = CRMTime.getDateString(new Date(getCountStartTime()), "MM/dd/yy HH:mm:ss");
        String today = CRMTime.getDateString(new Date(startTimeForTotal), "MM/dd/yy HH:mm:ss");
        row.addColumn("Curr:" + curr + "/Today:" + today);

        // The elapsed column stays the slice's own milliseconds.
        row.addColumn(getTimeElapsed());
        return row;
    }

    public void aggCounterDump(DurableCounterDump previousDump) {
        // The base merge runs first, then the totals add: 30 here plus 12 in previousDump give 42.
        super.aggCounterDump(previousDump);

        totalValue += previousDump.getTotalValue();
        // Like the base start time, the day's total now starts where the earlier slice's did.
        startTimeForTotal = previousDump.getStartTimeForTotal();
    }

}
