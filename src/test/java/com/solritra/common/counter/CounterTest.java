/*
 * JUnit tests of the counter classes. They cover how a list dump combines each counter's live
 * value with its last snapshot per aggregation type, how a durable counter keeps a running total
 * across snapshots and merged dumps, and how a counter dump survives Java serialization. The first
 * two tests call TestHost.install so the modules have settings and loggers.
 */
package com.solritra.common.counter;

import com.solritra.TestHost;
import com.solritra.common.dump.DumpList;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.*;

public class CounterTest {

    private static CounterDump find(DumpList dump, CounterDefinition definition) {
        for (Object item : dump.getDumpListItems())
            if (((CounterDump) item).getCounterDefinition() == definition)
                return (CounterDump) item;
        throw new AssertionError("no dump for " + definition);
    }

    @Test
    public void listDumpAggregatesTheLiveValueWithThePreviousSlice() throws Exception {
        TestHost.install();
        CounterDefinition sum = new CounterDefinition("AggTest", "sends", "COUNT", CounterDefinition.AGG_TYPE_SUM);
        CounterDefinition max = new CounterDefinition("AggTest", "queue", "MAX", CounterDefinition.AGG_TYPE_MAX);
        CounterDefinition min = new CounterDefinition("AggTest", "queue", "MIN", CounterDefinition.AGG_TYPE_MIN);
        CounterDefinition avg = new CounterDefinition("AggTest", "rate", "AVG", CounterDefinition.AGG_TYPE_AVERAGE);
        Counter[] counters = {new Counter(sum), new Counter(max), new Counter(min), new Counter(avg)};
        for (Counter counter : counters)
            counter.setValue(10);
        Thread.sleep(5);
        // Taking the snapshots closes the slice: afterwards the live sum counter reads 0 and the
        // snapshot for sum holds the 10 set before.
        Counter.getPreviousCounterSnapshots();
        assertEquals(0.0, counters[0].getValue(), 0);
        assertEquals(10.0, Counter.getPreviousCounterSnapshotByDefinition(sum).getValue(), 0);
        for (Counter counter : counters)
            counter.setValue(4);
        // The pause keeps the dump's elapsed time above zero, since the average assertion divides
        // by it.
        Thread.sleep(5);

        DumpList dump = (DumpList) Counter.getCounterListDump();
        // Sum adds live 4 and previous 10 to get 14, max keeps 10 and min keeps 4; the average is
        // that same 14 scaled to a per-hour rate over the elapsed milliseconds.
        assertEquals(14.0, find(dump, sum).getValue(), 0);
        assertEquals(10.0, find(dump, max).getValue(), 0);
        assertEquals(4.0, find(dump, min).getValue(), 0);
        CounterDump average = find(dump, avg);
        assertEquals(14.0 * 3600000 / average.getTimeElapsed(), average.getValue(), 1e-9);
        assertTrue(dump.getText().contains("AggTest"));
    }

    @Test
    public void durableCounterKeepsTheDaysTotal() {
        TestHost.install();
        DurableCounter counter = new DurableCounter(
                new CounterDefinition("DurableTest", "mails", "TOTALS", CounterDefinition.AGG_TYPE_SUM));
        counter.incrementValue();
        counter.incrementValue();
        counter.addValue(3L);
        DurableCounterDump dump = (DurableCounterDump) counter.getCounterDump();
        assertEquals(5, dump.getTotalValue());
        assertEquals(5.0, dump.getValue(), 0);
        // After a snapshot the slice value drops to 0, while the total stays at 5: two increments
        // plus 3.
        counter.retrieveSnapshot(System.currentTimeMillis());
        assertEquals(5, counter.getTotalValue());
        assertEquals(0.0, counter.getValue(), 0);

        DurableCounterDump merged = (DurableCounterDump) counter.getCounterDump();
        // Merging the earlier dump of 5 into the new one brings the total to 10 and keeps the same
        // start time for the total.
        merged.aggCounterDump(dump);
        assertEquals(10, merged.getTotalValue());
        assertEquals(dump.getStartTimeForTotal(), merged.getStartTimeForTotal());
    }

    @Test
    public void counterDumpSerializesItsDefinitionAsARegistryIndex() throws Exception {
        CounterDefinition definition = new CounterDefinition("SerTest", "sends", "COUNT", CounterDefinition.AGG_TYPE_SUM);
        CounterDump dump = new CounterDump(definition);
        dump.setValue(7);
        dump.setTimeElapsed(1234);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(dump);
        }
        CounterDump read = (CounterDump) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The dump read back refers to the very same definition object, not a copy.
        assertSame(definition, read.getCounterDefinition());
        assertEquals(7.0, read.getValue(), 0);
        assertEquals(1234, read.getTimeElapsed());
    }
}
