package com.solritra.smpp.protocol.message.tlv;

/**
 * A value whose Java type does not suit its tag.
 */
public class BadValueTypeException extends Exception
{
    public BadValueTypeException(String message)
    {
        super(message);
    }
}
