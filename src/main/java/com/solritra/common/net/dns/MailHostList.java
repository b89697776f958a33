package com.solritra.common.net.dns;

import com.solritra.common.lib.VArray;

/**
 * The outcome of a mail host lookup: a result code and, for result 0, the hosts in the order to
 * try them.
 */
public final class MailHostList
{
    public static final int OK = 0;
    public static final int TEMPORARY_FAILURE = 1;
    public static final int NAME_NOT_FOUND = 2;

    private final int result;
    private final VArray<MailHost> hosts;
    /** When a cached list runs out, from the smallest TTL of its records. */
    private final long expires;

    MailHostList(int result, VArray<MailHost> hosts, long expires)
    {
        this.result = result;
        this.hosts = hosts;
        this.expires = expires;
    }

    public int getResult()
    {
        return result;
    }

    public MailHostEnumeration getElements()
    {
        return new MailHostEnumeration(hosts);
    }

    long getExpires()
    {
        return expires;
    }

    public String toString()
    {
        return "result " + result + " " + hosts;
    }
}
