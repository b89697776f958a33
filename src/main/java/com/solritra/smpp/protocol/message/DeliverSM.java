package com.solritra.smpp.protocol.message;

import com.solritra.smpp.protocol.message.tlv.Tag;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The deliver_sm request: a short message from the SMSC.
 */
public class DeliverSM extends SMPPRequest
{
    public DeliverSM()
    {
        super(DELIVER_SM);
    }

    /**
     * The short message, or the message_payload when the short message is empty.
     */
    public byte[] getMessage()
    {
        Object payload = getOptionalParameter(Tag.MESSAGE_PAYLOAD);
        return message.length == 0 && payload instanceof byte[] ? (byte[]) payload : message;
    }

    protected void writeBody(ByteArrayOutputStream out)
    {
        writeShortMessageBody(out);
    }

    protected void readBody(ByteBuffer in)
    {
        readShortMessageBody(in);
    }
}
