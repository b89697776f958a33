package com.solritra.smpp.protocol.message;

/**
 * A response PDU; its command status tells whether the request succeeded (0).
 */
public abstract class SMPPResponse extends SMPPPacket
{
    protected SMPPResponse(int commandId)
    {
        super(commandId);
    }

    /**
     * The response to the request: its command and sequence number.
     */
    protected SMPPResponse(SMPPRequest request)
    {
        super(request.getCommandId() | RESPONSE);
        sequenceNum = request.getSequenceNum();
    }

    /**
     * The message id is the body of the message responses; other responses have none.
     */
    protected void writeMessageId(java.io.ByteArrayOutputStream out)
    {
        writeCString(out, messageId);
    }
}
