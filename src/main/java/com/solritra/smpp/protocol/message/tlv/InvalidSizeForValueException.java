package com.solritra.smpp.protocol.message.tlv;

/**
 * A value whose encoded length lies outside its tag's bounds, or a number too large for them.
 */
public class InvalidSizeForValueException extends Exception
{
    public InvalidSizeForValueException(String message)
    {
        super(message);
    }
}
