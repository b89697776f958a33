/*
 * Keeps a named pair of created and destroyed counts; getCurrent is their difference, so 5 created
 * and 2 destroyed gives 3 current, and toString prints all three.
 */
package com.solritra.common.lib;

/**
 * Named counts of created and destroyed objects.
 */
public class ObjectStats
{
    private String name;
    private long created = 0;
    private long destroyed = 0;

    public ObjectStats(String name)
    {
        this.name = name;
    }

    public void created()
    {
        created++;
    }

    public void destroyed()
    {
        destroyed++;
    }

    public long getCreated()
    {
        return created;
    }

    public long getDestroyed()
    {
        return destroyed;
    }

    public long getCurrent()
    {
        return created - destroyed;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return name + ": current = " + getCurrent() + "; created = " + created + "; destroyed = " + destroyed;
    }
}
