/*
 * Holds a bounded cache of Domain objects keyed by name, and creates and configures a domain on a
 * miss. When an insert pushes another domain out, get reinserts that domain while it is not
 * disposable, then shuts down whatever it finally displaced. Domains the cache removes on its own
 * are shut down through objectRemoved. Settings made here reach only domains created after they
 * are set.
 */
package com.solritra.smtp.dms;

import com.solritra.common.lib.CRMObject;
import com.solritra.common.lib.HashCache;
import com.solritra.common.lib.HashCacheListener;
import com.solritra.common.logging.ComponentLoggerRegistry;

/**
 *  Keeps cached information about domains DMS communicates to.
 *  Controls max number of domains cached.
 */
final public class DomainCache extends CRMObject implements HashCacheListener {
  private HashCache cache;
  private IMSStatistics statistics;
  private IMaxConnectionsPerDomain maxConnectionsPerDomain;
  private IMaxMessagesPerHour maxMessagesPerHour;

  public DomainCache(int size) {
    cache = new HashCache(size, this);
  }

  /**
   * Marks the domain shut down before closing its connections, so a send already in progress
   * closes its connection instead of yielding it back.
   */
  public void objectRemoved(Object val) {
    Domain domain = (Domain) val;
    if (domain != null) {
      if (ComponentLoggerRegistry.getComponentLogger("MSD").isEnabled())
      {
        ComponentLoggerRegistry.getComponentLogger("MSD").println("DOMAIN EVICTED "+ domain.toString());
      }
      domain.setShutdown(true);
      domain.shutdownDomain();
    }
  }

  public synchronized Domain get(String domainName) {
    Domain domain = (Domain) cache.get(domainName);
    if (domain == null) {
      domain = new Domain(domainName);
      domain.setStatistics(statistics);
      domain.setMaxConnectionsPerDomain(maxConnectionsPerDomain);
      // A quota of zero or less leaves the domain with no hourly limit.
      if (maxMessagesPerHour != null) {
        int hourlyQuota = maxMessagesPerHour.getMaxMessagesPerHour(domainName);
        if(hourlyQuota > 0)
          domain.configureMaxMessagesPerHour(hourlyQuota);
      }
      // put returns the domain this insertion displaced, or null.
      Domain agedDomain = (Domain) cache.put(domainName, domain);
      int count = 0;
      // Reinserts a busy displaced domain at most ten times, and each reinsertion may displace
      // another; after the tenth, the domain still displaced is shut down even if it is not
      // disposable.
      while (agedDomain != null && !agedDomain.isDisposable()) {
        if (count < 10) {
          if (ComponentLoggerRegistry.getComponentLogger("MSDVV").isEnabled())
          {
            ComponentLoggerRegistry.getComponentLogger("MSDVV").println(domainName
              + ": DomainCache - domain is not disposable: " + agedDomain.toStringDebug());
          }
        } else {
          break;
        }
        agedDomain = (Domain) cache.put(agedDomain.getName(), agedDomain);
        ++count;
      }

      if (agedDomain != null) {
        if (ComponentLoggerRegistry.getComponentLogger("MSD").isEnabled())
        {
          ComponentLoggerRegistry.getComponentLogger("MSD").println("DOMAIN PUSHOUT "+ agedDomain.toString() + " (disposable="+ agedDomain.isDisposable() + ", count="+ count +")");
        }
        agedDomain.setShutdown(true);
        agedDomain.shutdownDomain();
      }
    }
    return domain;
  }

  public void setStatistics(IMSStatistics statistics) {
    this.statistics = statistics;
  }

  public void setMaxConnectionsPerDomain(IMaxConnectionsPerDomain maxConnectionsPerDomain) {
    this.maxConnectionsPerDomain = maxConnectionsPerDomain;
  }
  
  public IMaxMessagesPerHour getMaxMessagesPerHour() {
    return maxMessagesPerHour;
  }

  public void setMaxMessagesPerHour(IMaxMessagesPerHour maxMessagesPerHour) {
    this.maxMessagesPerHour = maxMessagesPerHour;
  }
  
}
