/*
 * Models data_sm_resp, whose body is the message id as one NUL-terminated string; the request
 * constructor copies the command and sequence number from the DataSM.
 */
package com.solritra.smpp.protocol.message;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The data_sm_resp, carrying the message id.
 */
public class DataSMResp extends SMPPResponse
{
    public DataSMResp()
    {
        super(DATA_SM | RESPONSE);
    }

    public DataSMResp(DataSM request)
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
