package com.solritra.smpp.connection;

/**
 * One TLV of an SMPP server, as a host builds it from its rows: the kind of value (an ISmppTLV
 * code), the bounds of its length, and the value that goes into the PDUs.
 */
public class SmppTLVObject
{
    public int tlv_type;
    public int tlv_min_len;
    public int tlv_max_len;
    public Object tlv_value;

    public SmppTLVObject(int tlv_type, int tlv_min_len, int tlv_max_len, Object tlv_value)
    {
        this.tlv_type = tlv_type;
        this.tlv_min_len = tlv_min_len;
        this.tlv_max_len = tlv_max_len;
        this.tlv_value = tlv_value;
    }
}
