package com.solritra.smpp.connection;

import com.solritra.common.counter.Counter;
import com.solritra.common.counter.CounterDefinition;
import com.solritra.common.lib.CRMTime;
import com.solritra.common.lib.Util;

import java.util.ArrayDeque;

/**
 * Counts the sends of one SMPP connection and holds the sending thread so that no more than the
 * given number of sends fall in any one second.
 */
class SmppSendRateCounter extends Counter
{
    private final int messagesPerSecond;
    /** The times of the last sends, at most messagesPerSecond of them. */
    private final ArrayDeque<Long> sendTimes = new ArrayDeque<Long>();

    SmppSendRateCounter(CounterDefinition counterDefinition, int messagesPerSecond)
    {
        super(counterDefinition, messagesPerSecond + " per second");
        this.messagesPerSecond = messagesPerSecond;
    }

    /**
     * Counts a send that has just happened; when it fills the second's allowance, waits until the
     * first send of that second is a second old, so that the next send may go.
     */
    public synchronized void incrementValue()
    {
        super.incrementValue();
        long now = CRMTime.getCurrentMillis();
        sendTimes.addLast(now);
        if (sendTimes.size() > messagesPerSecond)
            sendTimes.removeFirst();
        if (sendTimes.size() == messagesPerSecond) {
            long wait = sendTimes.peekFirst() + 1000 - now;
            if (wait > 0)
                Util.sleepMs((int) wait);
        }
    }
}
