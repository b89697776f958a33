package com.solritra.common.net.dns;

/**
 * A resource record read from a DNS answer: the name and type read by the caller, then the
 * class, TTL and data length read here. Subclasses read the data that follows.
 */
public class DnsRecord
{
    public static final int TYPE_A = 1;
    public static final int TYPE_MX = 15;

    private final String name;
    private final int type;
    private final int dclass;
    private final long ttl;
    private final int dataEnd;

    DnsRecord(final String dname, final int dtype, final DnsByteArray ba)
    {
        name = dname;
        type = dtype;
        dclass = ba.readShort();
        ttl = ba.readInt();
        int dataLength = ba.readShort();
        dataEnd = ba.getPosition() + dataLength;
    }

    /**
     * Reads one record at the array's position and leaves it after the record's data.
     */
    static DnsRecord read(DnsByteArray ba)
    {
        String dname = ba.readName();
        int dtype = ba.readShort();
        DnsRecord record;
        if (dtype == TYPE_A)
            record = new DnsARecord(dname, dtype, ba);
        else if (dtype == TYPE_MX)
            record = new DnsMXRecord(dname, dtype, ba);
        else
            record = new DnsRecord(dname, dtype, ba);
        ba.setPosition(record.dataEnd);
        return record;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    public long getTtl()
    {
        return ttl;
    }

    public String toString()
    {
        return "NAME=" + name + " TYPE=" + type + " CLASS=" + dclass + " TTL=" + ttl;
    }
}
