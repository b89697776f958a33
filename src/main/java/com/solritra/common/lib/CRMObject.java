package com.solritra.common.lib;

import com.solritra.common.dump.Dump;
import com.solritra.common.dump.DumpList;

import java.lang.ref.Cleaner;
import java.util.Hashtable;

/**
 * Base class of most classes. While memory debugging is on (the system property
 * com.solritra.common.lib.CRMObject.DebugMemory is "true"), each construction is counted in a
 * CRMObjectStats of its class and each object's collection counts as its destruction.
 */
public class CRMObject
{
    private static final String DEBUG_MEMORY_PROPERTY = "com.solritra.common.lib.CRMObject.DebugMemory";

    /**
     * Class name to its CRMObjectStats; entries are never removed.
     */
    private static final Hashtable<String, CRMObjectStats> classStats = new Hashtable<String, CRMObjectStats>();
    private static Cleaner cleaner = null;

    public static Boolean isDebugMemory()
    {
        return Boolean.valueOf(Boolean.getBoolean(DEBUG_MEMORY_PROPERTY));
    }

    public CRMObject()
    {
        if (isDebugMemory().booleanValue()) {
            CRMObjectStats stats = getStats(getClass().getName());
            stats.created();
            // The action holds the stats only, so it does not keep this object reachable.
            getCleaner().register(this, () -> {
                if (isDebugMemory().booleanValue())
                    stats.destroyed();
            });
        }
    }

    private static synchronized Cleaner getCleaner()
    {
        if (cleaner == null)
            cleaner = Cleaner.create();
        return cleaner;
    }

    private static synchronized CRMObjectStats getStats(String className)
    {
        CRMObjectStats stats = classStats.get(className);
        if (stats == null) {
            stats = new CRMObjectStats(className);
            classStats.put(className, stats);
        }
        return stats;
    }

    /**
     * One row per counted class: its name, objects alive and objects created.
     */
    public static synchronized Dump getObjectStatsDump()
    {
        VArray items = new VArray();
        for (CRMObjectStats stats : classStats.values())
            items.addElement(stats.getDumpListItem());
        return new DumpList(CRMObjectStats.dumpListHeaders, items);
    }
}
