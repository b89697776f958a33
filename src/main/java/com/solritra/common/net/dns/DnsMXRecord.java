/*
 * Reads the data of an MX record. The superclass has already read the class, TTL and data length,
 * so the 16-bit preference and the exchange name come next.
 */
package com.solritra.common.net.dns;

/**
 * Subclass of DnsRecord for Type MX (mail exchange) entry.
 */
public final class DnsMXRecord extends DnsRecord
{
    private int preference;
    private String exchange;

    DnsMXRecord(final String dname, final int dtype, final DnsByteArray ba)
    {
        super(dname, dtype, ba);
        // readShort masks both bytes, so the preference is 0 to 65535; lower values are tried
        // first.
        preference = ba.readShort();
        exchange = ba.readName();
    }

    public int getPreference()
    {
        return preference;
    }

    public String getExchange()
    {
        return exchange;
    }

    public String toString()
    {
        return super.toString() + " PREFERENCE=" + preference + " EXCHANGE=" + exchange;
    }
}
