package com.solritra.smpp.protocol.event;

/**
 * An event of a Connection, other than a received PDU, told to its observers.
 */
public class SMPPEvent
{
    /** The receiver thread has exited; the event is a ReceiverExitEvent. */
    public static final int RECEIVER_EXIT = 3;

    private final int type;

    public SMPPEvent(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
