/*
 * Defines two DNS host-list cache counters for hits and misses, grouped under DNS and summed when
 * aggregated; loading the class runs their static initializers.
 */
package com.solritra.common.net.dns;

import com.solritra.common.counter.CounterDefinition;

public class DNSCounterDefinition
{
    public final static String DNS = "DNS";
    
    public static final CounterDefinition DNS_HOSTLIST_CACHE_HITS = 
        new CounterDefinition (
            DNS, 
            "HOSTLIST CACHE",
            "CACHE HITS",
            CounterDefinition.AGG_TYPE_SUM);
    public static final CounterDefinition DNS_HOSTLIST_CACHE_MISSES = 
        new CounterDefinition (
            DNS, 
            "HOSTLIST CACHE",
            "CACHE MISSES",
            CounterDefinition.AGG_TYPE_SUM);
    
    /**
    * Calling this loads the class and so creates the counter definitions.
    */
    public static void init()
    {
    }

}
