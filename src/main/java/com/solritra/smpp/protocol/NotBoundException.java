package com.solritra.smpp.protocol;

/**
 * A request was sent on a connection that is not bound.
 */
public class NotBoundException extends SMPPRuntimeException
{
    public NotBoundException(String message)
    {
        super(message);
    }
}
