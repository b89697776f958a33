/*
 * Models submit_sm_resp, whose body is the SMSC's message id as one NUL-terminated string; the
 * request constructor copies the command and sequence number from the SubmitSM.
 */
package com.solritra.smpp.protocol.message;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The submit_sm_resp, carrying the SMSC's message id.
 */
public class SubmitSMResp extends SMPPResponse
{
    public SubmitSMResp()
    {
        super(SUBMIT_SM | RESPONSE);
    }

    public SubmitSMResp(SubmitSM request)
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
