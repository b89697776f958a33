/*
 * Sends a message for one domain through a pooled connection, applying an optional hourly quota
 * and counting successes and failures. sendMessage rejects disabled or shut-down domains, takes a
 * connection, and sends under the quota lock when a quota is configured. It then yields the
 * connection back, or closes it if the domain was shut down meanwhile. Failures go to a failure
 * monitor created on the first counted failure, and its state then drives isDisabled and
 * isDisposable. configureMaxMessagesPerHour must run before sends for the quota to apply.
 */
package com.solritra.smtp.dms;

import com.solritra.common.logging.ComponentLoggerRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps track of active connections to a domain
 * Routes messages to the appropriate server
  */
final public class Domain extends DMSConnectionPool{
  /**
   * Count of successful sends, reported by toString.
   */
  private int messagesSent = 0;
  private String name;
  private AtomicBoolean isShutdown;
  /**
   * Null until the first counted failure; while null the domain is never disabled.
   */
  private DMSFailureMonitor failureMonitor = null;
  /**
   * Zero or less means no hourly quota.
   */
  private int maxMessagesPerHour = 0;
  private DomainMessagesLastHourStatistics messagesLastHour;

  Domain(String name) {
    super(name);
    this.name = name;
    isShutdown = new AtomicBoolean(false);
  }

  public String getName() {
    return name;
  }

  public boolean isShutdown() {
    return isShutdown.get();
  }

  public boolean setShutdown(boolean val) {
    // Returns the previous flag, so a caller can tell whether the domain was already shut down.
    return isShutdown.getAndSet(val);
  }

  public int shutdownDomain() {
    DMSConnection conn;
    int connCount = 0;
    // Closes connections until the pool reports none left, and returns how many it closed.
    while((conn = findAnyConnection()) != null) {
      closeConnection(conn);
      ++connCount;
    }

    if (ComponentLoggerRegistry.getComponentLogger("MSD").isEnabled())
    {
      ComponentLoggerRegistry.getComponentLogger("MSD").println("DOMAIN SHUTDOWN "+ toString()
     +" id:0x"+ Integer.toHexString(System.identityHashCode(this)));
    }
    return connCount;
  }

  public DMSResult sendMessage(DMSMessage message) {
    if (isDisabled(message)) {
      return new DMSResult(DMSResult.TEMPORARY_CONNECTION_ERROR,
              "DOMAIN DISABLED "+ getName());
    }

    if (isShutdown())
      return new DMSResult(DMSResult.TEMPORARY_CONNECTION_ERROR,
              "DOMAIN SHUTDOWN "+ getName() +" id:0x"+ Integer.toHexString(System.identityHashCode(this)));


    // Stays true unless a temporary error happens on a retry, so temporary failures count only on
    // first attempts while permanent errors always count.
    boolean incrementFailures = true;
    DMSConnection connection = getConnection(message);
    String lastConnectionError = connection.getLastError();
    boolean quotaReached = false;
    
    int result = connection.getStatus();
    if (result == DMSResult.SUCCESS) {
     
      if(domainQuotaEnabled()){
        // Locking the counter makes the check and the increment one step, so two threads cannot
        // both take the last slot; the count rises after the send whatever its result.
        synchronized(messagesLastHour) {
          if(domainQuotaReached()) {
            quotaReached = true;
            
          }else {
            result = connection.sendMessage(message);
            messagesLastHour.increment(); 
                       
          }
        }
      }else {
        result = connection.sendMessage(message);
      }        
     
      
      lastConnectionError = connection.getLastError();

      if (isShutdown()) {  // connections cannot be yielded to a domain that was shutdown
        if (ComponentLoggerRegistry.getComponentLogger("MSD").isEnabled())
        {
          ComponentLoggerRegistry.getComponentLogger("MSD")
          .println("DOMAIN SHUTDOWN CLOSE CONNECTION " + toString() +" conn:"+connection.toString());
        }
        closeConnection(connection);
      } else {
        yieldConnection(connection, result, message.getDomain());
      }
      connection = null;

      if ((result == DMSResult.TEMPORARY_CONNECTION_ERROR || result == DMSResult.TEMPORARY_RECIPIENT_ERROR) &&
              !message.isFirstSendAttempt()) {
        incrementFailures = false;
      }
    }
    
    // When the quota blocks a send, the connection was yielded with a SUCCESS status and nothing
    // is reported to the failure monitor.
    if(quotaReached) {
      return new DMSResult(DMSResult.DOMAIN_HOURLY_QUOTA_RECHEAD,
      "Domain " + getName() + " has sent the maximum number of messages for the last hour");
    }

    if(result == DMSResult.SUCCESS ){
        incrementMessagesSent(message);
        return DMSResult.RESULT_SUCCESS;
    } else {
      DMSResult dmsResult =  new DMSResult(result, lastConnectionError);
      if(incrementFailures) {
        ComponentLoggerRegistry.getComponentLogger("MSDVV").println(getName()+
                ": Calling failure monitor. Error="+dmsResult+
                ", isFA=" + message.isFirstSendAttempt() +
                ", email=" + message.getEnvelopeRecipients()[0]);
        incrementFailures(dmsResult, message);
      }
      return dmsResult;
    }
    
  }

  synchronized boolean isDisposable() {
    // Disposable only when every connection in use is also on the aging list; the failure monitor,
    // if present, then decides.
    if (getConnectionsInUse() != getAgingList().size())
      return false;

    if (failureMonitor == null)
      return true;
    return failureMonitor.isDisposable();
  }

  public synchronized boolean isDisabled(DMSMessage message) {
    if (failureMonitor == null) return false;
    return failureMonitor.isDisabled(message);
  }

  private synchronized void incrementMessagesSent(DMSMessage message) {
    ++messagesSent;
    if (failureMonitor != null) failureMonitor.succeeded(message);
  }

  private synchronized void incrementFailures(DMSResult result, DMSMessage message) {
    // A failure is not recorded again for a message that is already disabled.
    if (!isDisabled(message)) {
      if (failureMonitor == null) {
        failureMonitor = new DMSFailureMonitor(getName());
      }
      failureMonitor.failed(result, message);
    }
  }

  public String toString() {
    String string = "Domain=" + getName() + ", connections in use=" + getConnectionsInUse() + ", messages sent=" + messagesSent;

    if (failureMonitor != null) {
      string = string + ", " + failureMonitor;
    }

    return string;
  }

  public String toStringDebug() {
    return toString() + ", " + super.toStringDebug();
  }
  
  public void configureMaxMessagesPerHour(int maxMessagesPerHour) {
    this.maxMessagesPerHour = maxMessagesPerHour;
    messagesLastHour = new DomainMessagesLastHourStatistics();  
  }
  
  private boolean domainQuotaReached() {
    // With a quota of 100 and 100 messages counted this hour, 100 + 1 > 100, so the 101st send is
    // refused.
    return messagesLastHour.getCount() + 1 > maxMessagesPerHour ;
  }
  
  private boolean domainQuotaEnabled() {
    return (maxMessagesPerHour > 0 && messagesLastHour != null);
  }
  
}
