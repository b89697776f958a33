package com.solritra.smpp.protocol.message;

/**
 * The unbind_resp, a header with no body.
 */
public class UnbindResp extends SMPPResponse
{
    public UnbindResp()
    {
        super(UNBIND | RESPONSE);
    }

    public UnbindResp(Unbind request)
    {
        super(request);
    }
}
