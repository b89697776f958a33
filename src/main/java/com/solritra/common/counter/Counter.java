/*
 * Live counters each wrap a CounterSnapshot that holds the running value and the time the current
 * slice began. Counters built with only a definition join a static list, which is changed under
 * the Counter class lock; reset, getPreviousCounterSnapshots and getCounterListDump walk that
 * list. getPreviousCounterSnapshots closes every listed counter's slice, restarts it at zero and
 * keeps the closed copies in vPrevious. getCounterListDump then pairs each live counter's dump
 * with the closed slice of the matching definition and merges the two into one DumpList.
 */
package com.solritra.common.counter;

import com.solritra.common.dump.Dump;
import com.solritra.common.dump.DumpList;
import com.solritra.common.lib.CRMObject;
import com.solritra.common.lib.CRMTime;
import com.solritra.common.lib.VArray;
import com.solritra.common.logging.ComponentLoggerRegistry;

import java.util.Date;

public class Counter extends CRMObject implements Cloneable {

    /**
     * Its monitor guards the close-and-restart in retrieveSnapshot and clear as well as the value
     * updates.
     */
    private CounterSnapshot snapshot;
    /**
     * Counters from the one-argument constructor, in creation order, added and walked under the
     * Counter.class lock.
     */
    private static VArray<Object> vPersistentCounters = new VArray<>();
    /**
     * Closed slices from the last getPreviousCounterSnapshots call; while null, previous-slice
     * lookups return null.
     */
    private static VArray<Object> vPrevious = null;

    /**
     * Linear search returning the first listed counter whose definition matches on creator, type
     * and subtype, with the aggregation type ignored, or null if none does.
     */
    public static Counter getCounterByDefinition(CounterDefinition counterDefinition)
    {
        for (int i = 0; i < vPersistentCounters.size(); i++) {
            Counter temp = (Counter) vPersistentCounters.elementAt(i);
            CounterSnapshot tempSnapshot = temp.getSnapshot();
            if (tempSnapshot.getCounterDefinition().equals(counterDefinition)) {
                return temp;
            }
        }
        return null;
    }

    public static CounterSnapshot getPreviousCounterSnapshotByDefinition(CounterDefinition counterDefinition)
    {
        if (vPrevious != null) {
            for (int i = 0; i < vPrevious.size(); i++) {
                CounterSnapshot temp = (CounterSnapshot)vPrevious.elementAt(i);
                if (temp.getCounterDefinition().equals(counterDefinition))
                    return temp;
            }
        }
        return null;
    }

    /**
     * Registering here is what brings the counter into reset, the slice walk and the dump list.
     */
    public Counter(CounterDefinition counterDefinition) {
        snapshot = new CounterSnapshot(counterDefinition);

        synchronized(Counter.class)
        {
            vPersistentCounters.addElement(this);
        }
    }

    /**
     * Not added to the persistent list, so reset, getPreviousCounterSnapshots and
     * getCounterListDump skip this counter; the name is kept only in its snapshot.
     */
    public Counter(CounterDefinition counterDefinition, String szSpecialName) {
        snapshot = new CounterSnapshot(counterDefinition, szSpecialName);
    }

    public void incrementValue() {
        snapshot.incrementValue();
    }

    public void addValue(double add) {
        snapshot.addValue(add);
    }

    public void subtractValue(double sub) {
        snapshot.subtractValue(sub);
    }

    public void setValue(double value) { snapshot.setValue(value); }

    public double getValue() {
        return snapshot.getValue();
    }

    /**
     * Closes the slice at endTime and restarts it. For example, start 1,000 and endTime 6,000 give
     * a copy with timeFromStart 5,000, while the live snapshot restarts at the current time with
     * value 0. Holding the snapshot lock from clone through clear keeps an increment from landing
     * between them and being wiped.
     */
    public CounterSnapshot retrieveSnapshot(long endTime) {
        CounterSnapshot rc = null;
        synchronized (snapshot) {
            snapshot.setTimeFromStart(endTime - snapshot.getStartTime());
            rc = (CounterSnapshot) snapshot.clone();
            this.clear();
        }
        return rc;
    }

    public CounterSnapshot cloneSnapshot() {
        CounterSnapshot rc = null;
        synchronized (snapshot) {
            rc = (CounterSnapshot) snapshot.clone();
        }
        return rc;
    }

    private void clear() {
        // Re-entering the snapshot lock from retrieveSnapshot is allowed because Java monitors are
        // reentrant.
        synchronized (snapshot) {
            snapshot.setStartTime(CRMTime.getCurrentMillis());
            snapshot.setTimeFromStart(0L);
            snapshot.setValue(0.0);
        }
    }

    /**
     * Zeroes every listed counter and keeps nothing of the old values.
     */
    public static void reset() {
        synchronized(Counter.class)
        {
            for (int i = 0; i < vPersistentCounters.size(); i++) {
                Counter pc = (Counter)vPersistentCounters.elementAt(i);
                pc.clear();
            }
        }
    }

    public static VArray<Object> getPreviousCounterSnapshots() {
        VArray<Object> vPersistentCounterSnapshots = new VArray<>();

        // Taken once, so every closed slice ends at the same instant.
        long currentTime = CRMTime.getCurrentMillis();
        synchronized(Counter.class)
        {
            for (int i = 0; i < vPersistentCounters.size(); i++) {
                Counter pc = (Counter)vPersistentCounters.elementAt(i);
                vPersistentCounterSnapshots.addElement(pc.retrieveSnapshot(currentTime));
            }
        }

        // Keep the snapshots so later dumps can be matched against them
        vPrevious = vPersistentCounterSnapshots;
        return vPrevious;
    }

    /**
     * Six titles in the order that DurableCounterDump.getDumpRow fills its columns.
     */
    public static String[] counterDumpHeaders = {
            "Creator", "Type", "Subtype", "Value", "Count Starts From", "Millis Elapsed"
    };

    public static Dump getCounterListDump() {
        VArray<Object> counterDumps = new VArray<>();

        for (int i = 0; i < vPersistentCounters.size(); i++) {
            Counter persistentCounter = (Counter) vPersistentCounters.elementAt(i);

            CounterDump currentDump = persistentCounter.getCounterDump();

            CounterDefinition counterDefinition = persistentCounter.getSnapshot().getCounterDefinition();

            // With no slice taken yet, or none matching, the live dump goes out alone.
            CounterSnapshot previousCounterSnapshot = getPreviousCounterSnapshotByDefinition(counterDefinition);

            if (previousCounterSnapshot != null) {
                // Rebuilds the closed slice as a dump, using its recorded slice length as the
                // elapsed time, so it can be merged into the live dump.
                CounterDump previousDump = new CounterDump(counterDefinition);
                previousDump.setValue(previousCounterSnapshot.getValue());
                previousDump.setTimeElapsed(previousCounterSnapshot.getTimeFromStart());
                previousDump.setCountStartTime(previousCounterSnapshot.getStartTime());

                currentDump.aggCounterDump(previousDump);
            }

            counterDumps.addElement(currentDump);
        }

        return new DumpList(counterDumpHeaders, counterDumps);
    }

    public CounterSnapshot getSnapshot() {
        return snapshot;
    }

    /**
     * Base counters keep no day total and return -1; DurableCounter overrides this with its
     * running total.
     */
    long getTotalValue() {
        return -1;
    }

    /**
     * Always null for this class.
     */
    Date getStartTimeForTotal() {
        return null;
    }

    /**
     * Elapsed time runs up to now, unlike a closed slice, whose length was fixed when it was
     * retrieved. The dump is also printed to the component logger named "RT".
     */
    public CounterDump getCounterDump() {
        CounterDump rc = new CounterDump(snapshot.getCounterDefinition());
        rc.setValue(snapshot.getValue());
        rc.setCountStartTime(snapshot.getStartTime());
        rc.setTimeElapsed(CRMTime.getCurrentMillis() - snapshot.getStartTime());

        ComponentLoggerRegistry.getComponentLogger("RT").println(snapshot.getCounterDefinition().toString() + " value = " + rc.getValue() + " starttime = " + rc.getCountStartTime() + " elapsed =" + rc.getTimeElapsed());

        return rc;
    }

}
