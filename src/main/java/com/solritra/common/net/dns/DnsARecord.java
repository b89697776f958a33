/*
 * Decodes a DNS type A record: after the superclass reads the common fields, the constructor turns
 * the next four bytes into a dotted IPv4 string.
 */
package com.solritra.common.net.dns;

public final class DnsARecord extends DnsRecord
{
    private String ipAddress;
        
    /**
    * Subclass of DnsRecord for Type A (Ipv4 address) entry.
    */
    DnsARecord(final String dname,
               final int dtype,
               final DnsByteArray ba)
    {
        super(dname,dtype,ba);
        // Masking with 0xFF maps each signed byte to 0–255, so byte -64 prints as 192; the four
        // reads must stay in wire order.
        ipAddress =  (ba.readByte() & 0xFF) + "." +
                    (ba.readByte() & 0xFF) + "." +
                    (ba.readByte() & 0xFF) + "." +
                    (ba.readByte() & 0xFF);
    }
            
    public String getIpAddress()
    {
        return ipAddress;
    }
            
    public String toString()
    {
        return super.toString() + " IPADDRESS=" + ipAddress;
    }
}
