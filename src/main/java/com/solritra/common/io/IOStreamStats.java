/*
 * Adds a running byte total to the created and destroyed counts of ObjectStats. Reads and writes
 * both add to that single total, and the methods that touch it are synchronized.
 */
package com.solritra.common.io;

import com.solritra.common.lib.ObjectStats;

/**
 *  A instance of this class is used to measure the statistics of an object
 */
final class IOStreamStats extends ObjectStats {

    private long     cbTransferred = 0;

    IOStreamStats (String name) {
        super (name);
    }

    /**
     * Synchronized because += on a long field is not atomic.
     */
    synchronized void addBytesTransferred (long cb) {
        cbTransferred += cb;
    }

    long getBytesTransferred () {
        return cbTransferred;
    }

    void addBytesWritten (long cb) {
        addBytesTransferred (cb);
    }

    void addBytesRead (long cb) {
        addBytesTransferred (cb);
    }
    
    public synchronized void created (){
        super.created();
    }
    public synchronized void destroyed (){
        super.destroyed();
    }
    public synchronized String toString (){
        return super.toString() + "; bytesTransferred = " + cbTransferred;
    }
}
