package com.solritra.smpp.protocol.message;

/**
 * The enquire_link_resp, a header with no body.
 */
public class EnquireLinkResp extends SMPPResponse
{
    public EnquireLinkResp()
    {
        super(ENQUIRE_LINK | RESPONSE);
    }

    public EnquireLinkResp(EnquireLink request)
    {
        super(request);
    }
}
