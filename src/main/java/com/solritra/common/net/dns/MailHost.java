package com.solritra.common.net.dns;

import java.net.InetAddress;

/**
 * One mail host of a domain: the exchange's name and its address. The address carries the name
 * too, so getHostName() on it needs no reverse lookup.
 */
public final class MailHost
{
    private final String name;
    private final InetAddress address;

    MailHost(String name, InetAddress address)
    {
        this.name = name;
        this.address = address;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the address, or null when it could not be found
     */
    public InetAddress getAddress()
    {
        return address;
    }

    public String toString()
    {
        return name + "/" + (address != null ? address.getHostAddress() : "unresolved");
    }
}
