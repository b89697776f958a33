/*
 * One synchronized counter that nextNumber advances, peek reads without advancing and reset
 * rewinds.
 */
package com.solritra.smpp.protocol.util;

/**
 * Numbers 1, 2, 3 and so on up to 0x7FFFFFFF, then 1 again.
 */
public class DefaultSequenceScheme implements SequenceNumberScheme
{
    private static final int START = 1;
    private int next = START;

    public synchronized int nextNumber()
    {
        int number = next;
        next = (next == Integer.MAX_VALUE) ? START : next + 1;
        return number;
    }

    public synchronized int peek()
    {
        return next;
    }

    public synchronized int peek(int offset)
    {
        // Computed in long so next plus offset cannot overflow; next at 0x7FFFFFFF with offset 1
        // wraps to 1.
        long number = (long) next + offset;
        return (int) ((number - START) % Integer.MAX_VALUE + START);
    }

    public synchronized void reset()
    {
        next = START;
    }
}
