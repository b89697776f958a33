/*
 * Callback for reading a system parameter value by category and name, getting a lock object per
 * name, and registering names.
 */
package com.solritra.common;

public interface ParameterCallback {
    Object getSysParamValue(String category, String name);
    Object getParameterLock(String name);
    void registerImmutableCached(String name);
}
