/*
 * Models data_sm, whose body carries only the routing fields, registered_delivery and data_coding.
 * Its text is kept in the message_payload optional parameter, not in the short-message field, so
 * the 254-octet limit of SMPPPacket.setMessage does not apply here.
 */
package com.solritra.smpp.protocol.message;

import com.solritra.smpp.protocol.SMPPRuntimeException;
import com.solritra.smpp.protocol.message.tlv.BadValueTypeException;
import com.solritra.smpp.protocol.message.tlv.InvalidSizeForValueException;
import com.solritra.smpp.protocol.message.tlv.Tag;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The data_sm request, in either direction. Its message travels in the message_payload optional
 * parameter.
 */
public class DataSM extends SMPPRequest
{
    public DataSM()
    {
        super(DATA_SM);
    }

    public byte[] getMessage()
    {
        Object payload = getOptionalParameter(Tag.MESSAGE_PAYLOAD);
        // An absent payload, or one that is not a byte array, gives an empty array, so callers
        // never get null.
        return payload instanceof byte[] ? (byte[]) payload : new byte[0];
    }

    public void setMessage(byte[] message)
    {
        try {
            // A null message removes the payload, since setOptionalParameter drops null for
            // non-empty tag types.
            setOptionalParameter(Tag.MESSAGE_PAYLOAD, message);
        } catch (BadValueTypeException | InvalidSizeForValueException e) {
            throw new SMPPRuntimeException(e.getMessage());
        }
    }

    protected void writeBody(ByteArrayOutputStream out)
    {
        writeRouting(out);
        writeInt(out, registered, 1);
        writeInt(out, dataCoding, 1);
    }

    protected void readBody(ByteBuffer in)
    {
        readRouting(in);
        registered = in.get() & 0xFF;
        dataCoding = in.get() & 0xFF;
    }
}
