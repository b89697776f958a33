/*
 * Hands out the hosts of a list one at a time, in list order, through a cursor.
 */
package com.solritra.common.net.dns;

import com.solritra.common.lib.VArray;

/**
 * Walks the hosts of a MailHostList in order.
 */
public final class MailHostEnumeration
{
    private final VArray<MailHost> hosts;
    /**
     * Index of the next host; hasMoreElements holds while it is below the list's size.
     */
    private int next = 0;

    MailHostEnumeration(VArray<MailHost> hosts)
    {
        this.hosts = hosts;
    }

    public boolean hasMoreElements()
    {
        return next < hosts.size();
    }

    public MailHost nextMailHost()
    {
        return hosts.elementAt(next++);
    }
}
