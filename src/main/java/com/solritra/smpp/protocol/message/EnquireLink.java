package com.solritra.smpp.protocol.message;

/**
 * The enquire_link request, a header with no body.
 */
public class EnquireLink extends SMPPRequest
{
    public EnquireLink()
    {
        super(ENQUIRE_LINK);
    }
}
