/*
 * Collects connection cache hits, misses and connection creation times.
 */
package com.solritra.smtp.dms;

public interface IMSStatistics {
    void incrementConnectionCacheHits();

    void addConnectionCreationTime(long creationTime);

    void incrementConnectionCacheMisses();
}
