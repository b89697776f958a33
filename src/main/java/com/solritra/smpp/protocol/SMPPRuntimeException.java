package com.solritra.smpp.protocol;

/**
 * An unchecked failure of the SMPP layer, such as a PDU that cannot be encoded or read.
 */
public class SMPPRuntimeException extends RuntimeException
{
    public SMPPRuntimeException()
    {
    }

    public SMPPRuntimeException(String message)
    {
        super(message);
    }
}
