/*
 * Per-class object counts that assert the debug-memory flag from CRMObject on construction and on
 * every created or destroyed call, and call report when counts reach growing thresholds.
 * getDumpListItem turns an entry into a row of short class name, current count and created count.
 */
package com.solritra.common.lib;

import com.solritra.common.dump.DefaultDumpListItem;
import com.solritra.common.dump.DumpListItem;
import com.solritra.common.logging.Assertions;

/**
 *  A instance of this is associated with each class of objects we measure 
 */
class CRMObjectStats extends ObjectStats
{
    /**
     * The created threshold starts at 1000 and doubles, the destroyed threshold starts at 1 and is
     * multiplied by ten, and the high-water mark starts at 1000 and rises by 1000.
     */
    private long             cobjReportCreated = 1000;
    private final long       cobjReportCreatedMultiple = 2;
    private long             cobjReportDestroyed = 1; 
    private final long       cobjReportDestroyedMultiple = 10;
    private long             cobjHighWaterMark = 1000;
    private final long       cobjHighWaterMarkIncrement = 1000;

    CRMObjectStats (String className)
    {
        super (className);
        Boolean debugMemory = CRMObject.isDebugMemory();
        Assertions.kcassert( debugMemory.booleanValue() );
    }
    
    public synchronized void created (){
        Boolean debugMemory = CRMObject.isDebugMemory();
        Assertions.kcassert( debugMemory.booleanValue() );
        super.created();
        // With the threshold at 1000, a created count of 1000 reports and raises the threshold to
        // 2000; the next reports are at 2000 and 4000.
        if (this.getCreated() % this.cobjReportCreated == 0) {
            report ();
            this.cobjReportCreated *= this.cobjReportCreatedMultiple;
        }
        // Equality is tested, so a report happens only when the current count lands exactly on the
        // mark, e.g. 1000, after which the mark becomes 2000.
        if (this.getCurrent() == cobjHighWaterMark) {
            report ();
            cobjHighWaterMark += this.cobjHighWaterMarkIncrement;
        }
    }
    
    public synchronized void destroyed (){
        Boolean debugMemory = CRMObject.isDebugMemory();
        Assertions.kcassert( debugMemory.booleanValue() );
        super.destroyed();
        // Reports at destroyed counts 1, 10, 100 and so on, since each report multiplies the
        // threshold by ten.
        if (this.getDestroyed() % this.cobjReportDestroyed == 0) {
            report ();
            this.cobjReportDestroyed *= this.cobjReportDestroyedMultiple;
        }
    }

    private void report (){
    }
    
    static String[] dumpListHeaders = {
        "Class",
        "Objs Current",
        "Objs Created"};

    DumpListItem getDumpListItem(){
        String dumpListItemContent[] = new String[3];
        dumpListItemContent[0] = this.getShortName ();
        dumpListItemContent[1] = this.getCurrent()+"";
        dumpListItemContent[2] = this.getCreated()+"";

        return new DefaultDumpListItem(dumpListItemContent);
    }
    
    /**
     * Names starting with "com.solritra." lose that prefix, so "com.solritra.common.lib.AgingList"
     * becomes "common.lib.AgingList"; any other name is returned unchanged after assertSkip is
     * called.
     */
    private String getShortName (){
        String classPrefix = "com.solritra.";
        String shortname = this.getName();
        if (shortname.startsWith (classPrefix))
            shortname = shortname.substring (classPrefix.length());
        else 
            Assertions.assertSkip (false, "CRMObjectStats: unexpected class: " + shortname);
        return shortname;
    }
}
