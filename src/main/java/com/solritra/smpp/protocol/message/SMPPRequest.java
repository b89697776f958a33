package com.solritra.smpp.protocol.message;

/**
 * A request PDU. A connection queues it, marks it sent, and acks it with its response (or with
 * null when none came); waitForResponse waits for that ack.
 */
public abstract class SMPPRequest extends SMPPPacket
{
    private boolean sent = false;
    private long discardTime = 0;
    private boolean acked = false;
    private SMPPResponse response = null;

    protected SMPPRequest(int commandId)
    {
        super(commandId);
    }

    public boolean isSent() { return sent; }
    public void markAsSent() { sent = true; }
    public long getDiscardTime() { return discardTime; }
    public void setDiscardTime(long discardTime) { this.discardTime = discardTime; }

    /**
     * Records the response (null when none will come) and wakes the waiters.
     */
    public synchronized void ack(SMPPResponse response)
    {
        this.response = response;
        acked = true;
        notifyAll();
    }

    /**
     * Waits until the request is acked.
     *
     * @return the response, or null when the request was given up
     */
    public synchronized SMPPResponse waitForResponse()
    {
        while (!acked) {
            try {
                wait();
            } catch (InterruptedException e) {
                return response;
            }
        }
        return response;
    }

    /**
     * Waits at most the given milliseconds.
     *
     * @return the response, or null when none came in time
     */
    public synchronized SMPPResponse waitForResponse(long millis)
    {
        long deadline = System.currentTimeMillis() + millis;
        long left = millis;
        while (!acked && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
            left = deadline - System.currentTimeMillis();
        }
        return response;
    }

    /**
     * True for the response to this request: same sequence number, and this request's response
     * command or a generic_nack.
     */
    public boolean qualified(Object o)
    {
        if (!(o instanceof SMPPResponse))
            return false;
        SMPPResponse candidate = (SMPPResponse) o;
        return candidate.getSequenceNum() == sequenceNum
                && (candidate.getCommandId() == (commandId | RESPONSE) || candidate.getCommandId() == GENERIC_NACK);
    }
}
