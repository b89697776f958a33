/*
 * Callback invoked with an object reported as removed.
 */
package com.solritra.common.lib;

public interface HashCacheListener
{
    void objectRemoved(Object object);
}
