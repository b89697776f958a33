/*
 * Keeps one IOStreamStats entry per stream name and turns the table into either a text report or a
 * three-column dump list. Streams get their entry through getStats, which creates it on first
 * request, so all streams given the same name share one entry and its counts. getStats is the only
 * method that adds to the table; getReport and getDump only read it.
 */
package com.solritra.common.io;

import com.solritra.common.dump.DefaultDumpListItem;
import com.solritra.common.dump.Dump;
import com.solritra.common.dump.DumpList;
import com.solritra.common.dump.Dumpable;
import com.solritra.common.lib.Util;
import com.solritra.common.lib.VArray;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  Contain the statistics on what's going on with our monitored streams
 */
final class IOMonitor implements Dumpable {
    
    /**
     * Maps each stream name to its IOStreamStats; entries are added by getStats and never removed
     * here.
     */
    private Hashtable htab = new Hashtable ();
    private String description;
    
    IOMonitor (String description) {
        this.description = description;
    }
    
    public String getReport () {
        StringBuffer    sb = new StringBuffer ();
        Enumeration     e = htab.elements();
        int             cur = 0;
        
        // The total sums the current count of every entry, but only entries whose current count is
        // above zero are listed, each on its own indented line. For example, entries with current
        // counts 2 and 0 give "current = 2" followed by a line for the first entry only.
        while (e.hasMoreElements()) {
            IOStreamStats stats = (IOStreamStats) e.nextElement();
            cur += stats.getCurrent();
            if (stats.getCurrent() > 0)
                sb.append (Util.newLine).append ("         ").append (stats);
        }
        return description + ": current = " + cur + "\t" + new Date () + sb.toString ();
    }

    /**
     * Element zero is a placeholder; getDump replaces it with the description before building each
     * dump.
     */
    private String dumpListHeaders[] = {
        "**replace with Description**",
        "Current",
        "Total Created"};
        
    public Dump getDump (){
        VArray defaultDumpListItemsArray = new VArray<DefaultDumpListItem>();
        // The header array is a field, so this write changes it in place on every call.
        this.dumpListHeaders[0] = this.description;
            
        Enumeration e1 = htab.elements();
        while (e1.hasMoreElements()) {
            IOStreamStats stats = (IOStreamStats) e1.nextElement();
            String[] dumpListRow = new String[3];
            dumpListRow[0] = stats.getName();
            dumpListRow[1] = stats.getCurrent()+"";
            dumpListRow[2] = stats.getCreated()+"";
            defaultDumpListItemsArray.addElement(
                new DefaultDumpListItem(dumpListRow));
        }
        
        return new DumpList(dumpListHeaders, defaultDumpListItemsArray);
    }

    
    /**
     * Synchronized so that two threads asking for the same new name get one shared entry instead
     * of each putting its own.
     */
    synchronized IOStreamStats getStats (String name) {
        IOStreamStats stats = (IOStreamStats) htab.get (name);
        if (stats == null) {
            stats = new IOStreamStats (name);
            htab.put (name, stats);
        }
        return stats;
    }
}
