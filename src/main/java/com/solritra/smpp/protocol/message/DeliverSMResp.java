/*
 * Models deliver_sm_resp, whose body is the message id written as a single NUL-terminated string;
 * the request constructor copies the command and sequence number from the DeliverSM.
 */
package com.solritra.smpp.protocol.message;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The deliver_sm_resp, with the (empty) message id.
 */
public class DeliverSMResp extends SMPPResponse
{
    public DeliverSMResp()
    {
        super(DELIVER_SM | RESPONSE);
    }

    public DeliverSMResp(DeliverSM request)
    {
        super(request);
    }

    protected void writeBody(ByteArrayOutputStream out)
    {
        writeMessageId(out);
    }

    protected void readBody(ByteBuffer in)
    {
        messageId = readCString(in);
    }
}
