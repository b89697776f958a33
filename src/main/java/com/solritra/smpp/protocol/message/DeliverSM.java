package com.solritra.smpp.protocol.message;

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

    protected void writeBody(ByteArrayOutputStream out)
    {
        writeShortMessageBody(out);
    }

    protected void readBody(ByteBuffer in)
    {
        readShortMessageBody(in);
    }
}
