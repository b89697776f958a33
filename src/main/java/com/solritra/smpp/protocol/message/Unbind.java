package com.solritra.smpp.protocol.message;

/**
 * The unbind request, a header with no body.
 */
public class Unbind extends SMPPRequest
{
    public Unbind()
    {
        super(UNBIND);
    }
}
