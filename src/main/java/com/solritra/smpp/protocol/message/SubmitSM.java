package com.solritra.smpp.protocol.message;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The submit_sm request: a short message to the SMSC.
 */
public class SubmitSM extends SMPPRequest
{
    public SubmitSM()
    {
        super(SUBMIT_SM);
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
