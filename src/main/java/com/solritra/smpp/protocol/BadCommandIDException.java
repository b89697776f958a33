package com.solritra.smpp.protocol;

/**
 * A command id that names no PDU this layer knows.
 */
public class BadCommandIDException extends Exception
{
    public BadCommandIDException(int commandId)
    {
        super("Unknown SMPP command id 0x" + Integer.toHexString(commandId));
    }
}
