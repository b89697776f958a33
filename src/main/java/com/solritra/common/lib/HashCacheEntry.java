package com.solritra.common.lib;

/**
 * One entry of a HashCache, linked from the least to the most recently used.
 */
class HashCacheEntry
{
    Object key;
    Object value;
    HashCacheEntry next;
    HashCacheEntry prev;

    HashCacheEntry(Object key, Object value)
    {
        this.key = key;
        this.value = value;
    }
}
