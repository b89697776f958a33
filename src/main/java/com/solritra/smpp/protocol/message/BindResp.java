/*
 * Holds the one body field of the three bind responses, a NUL-terminated system id; the request
 * constructor takes the command and sequence number from the Bind it answers.
 */
package com.solritra.smpp.protocol.message;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The response to a bind, naming the SMSC's system id.
 */
public class BindResp extends SMPPResponse
{
    private String systemId = "";

    public BindResp(int commandId)
    {
        super(commandId);
    }

    public BindResp(Bind request)
    {
        super(request);
    }

    public String getSystemId()
    {
        return systemId;
    }

    protected void writeBody(ByteArrayOutputStream out)
    {
        writeCString(out, systemId);
    }

    protected void readBody(ByteBuffer in)
    {
        systemId = readCString(in);
    }
}
