package com.solritra.smpp.protocol.event;

/**
 * The receiver thread of a Connection has ended: reason 0 on a normal exit (the unbind was
 * answered), 1 when a bind timed out, 2 on an exception.
 */
public class ReceiverExitEvent extends SMPPEvent
{
    public static final int EXIT = 0;
    public static final int BIND_TIMEOUT = 1;
    public static final int EXCEPTION = 2;

    private final int reason;
    private final Throwable exception;

    public ReceiverExitEvent(int reason, Throwable exception)
    {
        super(RECEIVER_EXIT);
        this.reason = reason;
        this.exception = exception;
    }

    public int getReason()
    {
        return reason;
    }

    public Throwable getException()
    {
        return exception;
    }
}
