package com.solritra.smtp.dms;

import com.solritra.common.ParameterCallback;
import com.solritra.common.lib.AgingList;
import com.solritra.common.lib.CRMObject;
import com.solritra.common.lib.CRMTime;
import com.solritra.common.logging.Assertions;
import com.solritra.common.logging.CRMError;
import com.solritra.common.logging.ComponentLoggerRegistry;
import com.solritra.common.net.dns.MailHost;
import com.solritra.common.net.dns.MailHostEnumeration;
import com.solritra.common.net.dns.MailHostList;
import com.solritra.common.net.dns.MailHostResolver;
import com.solritra.smtp.SMTPModule;
import com.solritra.smtp.protocol.SmtpSendable;
import com.solritra.smtp.protocol.SmtpSender;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

/**
 * There's a directly-proportionate relationship between DMSConnectionPool and
 * Domain. For every Domain there is one corresponding DMSConnectionPool.
 */
abstract class DMSConnectionPool extends CRMObject
{
	/**
	 * Shared by all pools and set on first use. A mail host resolving to this address is refused.
	 */
	private static InetAddress iaLoopback = null;

	private String domainName;
	/**
	 * Counts every open connection of this pool, whether lent out or cached. It is guarded by the
	 * pool's own monitor, while the cache is guarded by lock.
	 */
	private int connectionsInUse = 0;
	private final Object lock = new Object();
	private AgingList<DMSConnection> agingConnectionList;
	private IMSStatistics statistics;
	private IMaxConnectionsPerDomain maxConnectionsPerDomain;

	/**
	 *	DMSConnectionPool
	 *
	 *	@param	domainName	Name _or_ address DNS domainName to be identified with this pool. 
	 */
	protected DMSConnectionPool(String domainName)
	{
		this.domainName = domainName;
		// Builds the cache eagerly, so agingConnectionList is set before any other method runs.
		getAgingList();
	}
	
	/**
	 * To set the statistics object that keeps track of connection cache hits and misses. 
	 * Call this method from outside DMSConnectionPool right after its instance is created, and before doing anything else to it
	 * @param statistics
	 */
	public void setStatistics(IMSStatistics statistics)
	{
		this.statistics = statistics;
	}
	
	/**
	 * To set the IMaxConnectionsPerDomain object that provides the maximum number of connections this connection pool can use
	 * Call this method from outside DMSConnectionPool right after its instance is created, and before doing anything else to it
	 * @param maxConnectionsPerDomain
	 */
	public void setMaxConnectionsPerDomain(IMaxConnectionsPerDomain maxConnectionsPerDomain)
	{
		this.maxConnectionsPerDomain = maxConnectionsPerDomain;
	}

	private String getDomainName()
	{
		return domainName;
	}

	private Domain getDomain()
	{
		return (Domain) this;
	}

	/**
	 *	Domain.getConnection() is responsible for disposing of the returned
	 *	connection by calling Domain.yieldConnection().
	 */
	protected DMSConnection getConnection(DMSMessage message)
	{
		DMSConnection connection = null;
		long startTime = CRMTime.getCurrentMillis();
		// Any encryption other than NONE needs a TLS connection. Cached connections are matched by
		// isSafeConnection.
		boolean requiresEncryption = message.getEncryption() != SmtpSendable.Encryption.NONE;
		
		do
		{
			connection = getCachedConnection(requiresEncryption);
			if (connection != null)
			{
				// The timeout is set first, so the reset inside isAlive uses the timeout for this
				// kind of attempt.
				connection.prepareConnection(message);
				if (!connection.isAlive())
				{
					ComponentLoggerRegistry.getComponentLogger("MSDV").println(getDomainName() + ": Cached connection " + connection.getId() + " not alive. Last access was "
							+ (CRMTime.getCurrentMillis() - connection.getLastAccessTime()) + " msec ago. (" + (CRMTime.getCurrentMillis() - startTime) + " msec)");
					// closeConnection releases its slot.
					closeConnection(connection);
					connection = null;
				}
			}
			if (connection == null)
			{
				// A slot is reserved before connecting. If the new connection carries an error
				// status, the slot is released and one waiter is woken.
				if (incrementConnectionsInUse(message.getDomain()))
				{
					connection = createConnection(startTime, message);
					if(connection.getStatus() != DMSResult.SUCCESS)
					{
						decrementConnectionsInUse();
						notifyThis();
					}
					// Error carriers are returned too, and callers must check getStatus. The pool
					// tries to connect only once per call.
					return connection;	// don't fetch another connection if we fail connecting once
				}
				else
				{
					// a cached connection with the other security setting is closed to free a slot
					// for a new connection with the required security settings
					connection = getCachedConnection(!requiresEncryption);
					if (connection != null)
					{
						// closeConnection releases this connection's slot, so the next loop pass
						// can reserve one for the required security setting.
						closeConnection(connection);
						connection = null;
					}
					else
					{
						ComponentLoggerRegistry.getComponentLogger("MSDV").println(
								getDomainName() + ": Max connection count reached, " + "waiting for connection to become available. ("
										+ (CRMTime.getCurrentMillis() - startTime) + " msec)");
						// The wait is capped at 60 s in case a notify is missed. Afterwards the
						// loop retries both the cache and the slot count.
						waitOnThis(60000); // code might forget to call notify
						// An interrupted thread stops waiting, with an error carrier.
						if (Thread.currentThread().isInterrupted())
						{
							return new DMSConnection(DMSResult.TEMPORARY_CONNECTION_ERROR, "Interrupted while waiting for a connection to " + getDomainName());
						}
						ComponentLoggerRegistry.getComponentLogger("MSDV").println(
								getDomainName() + ": Connection has become available! (" + (CRMTime.getCurrentMillis() - startTime) + " msec)");
						
						// Check to see if this domain has been disabled while we were waiting for the connection
						if( getDomain().isDisabled(message))
						{
							return new DMSConnection(DMSResult.TEMPORARY_CONNECTION_ERROR, "Domain " + getDomainName() + " is disabled");
						}
					}
				}
			}
		}
		while (connection == null);
		
		ComponentLoggerRegistry.getComponentLogger("MSDV").println("DMSConnectionPool[" + getDomainName()+ "] fetched connection for msg domain:"
				+message.getDomain() + " (connection " + connection.toString() + ")");

		return connection;
	}

	/**
	 * Disposes of a connection returned from getConnection().
	 */
	protected void yieldConnection(DMSConnection connection, int result, String domain)
	{
		// Connections that hit a connection error are closed, never cached.
		if (SmtpSender.isConnectionError(result))
		{
			closeConnection(connection);
		}
		else
		{
			// The cap comes from MSD.MessagesPerConnection and counts only successful sends. With
			// 50, the connection is closed when it is yielded after its 50th good message.
			if (connection.getMessagesSent() >= getMaxMessagePerConnection(domain))
			{
				ComponentLoggerRegistry.getComponentLogger("MSDV").println(
						getDomainName() + ": yield - Connection " + connection.getId() + " for has sent " + connection.getMessagesSent() + " messages, closing connection");
				closeConnection(connection);
			}
			else
			{
				cacheConnection(connection);
			}
		}
		// Every yield wakes one thread waiting in getConnection, whether the connection was cached
		// or closed.
		notifyThis();
	}

	protected int getMaxMessagePerConnection(String domain)
	{
		// number of messages allowed sent per connection.
		return (Integer) SMTPModule.getInstance().getParameterCallback().getSysParamValue("MSD.MessagesPerConnection", "int");
	}

	/**
	 * @requires inuse > 0 && connection.getConnectionPool() == this
	 * @modifies inuse
	 * @effect closes the connection, unless it only carries an error status
	 */
	protected void closeConnection(DMSConnection connection)
	{
		// Error carriers were never counted in connectionsInUse, so only real connections release
		// a slot.
		if(connection.getStatus() == DMSResult.SUCCESS)
		{
			connection.close();
			decrementConnectionsInUse();
		}
	}

	/**
	 * This creates a new connection through the connect.
	 * 
	 * @param startTime just passes along, for debugging.
	 * @return the connection, or a connection carrying an error status if it couldn't be created.
	 */
	private DMSConnection createConnection(long startTime, DMSMessage message)
	{
		MailHostList hostList = getMailHostList();
		// Only an OK host list has usable hosts. NAME_NOT_FOUND becomes PERMANENT_DNS_ERROR, and
		// any other result becomes TEMPORARY_CONNECTION_ERROR.
		if (hostList.getResult() == MailHostList.OK)
		{
			MailHostEnumeration hostEnumeration = hostList.getElements();
			// Hosts are tried in enumeration order. The first non-null connection or error carrier
			// ends the loop, and null moves on to the next host.
			while (hostEnumeration.hasMoreElements())
			{
				MailHost host = hostEnumeration.nextMailHost();
				DMSConnection connection = createConnectionToMailHost(host, startTime, message);
				if(connection != null)
				{
					return connection;
				}
			}
			// Reached only when every host returned null.
			return new DMSConnection(DMSResult.TEMPORARY_CONNECTION_ERROR, "Failed connection to " + getDomainName());
		}
		else if (hostList.getResult() == MailHostList.NAME_NOT_FOUND)
		{
			return new DMSConnection(DMSResult.PERMANENT_DNS_ERROR,"Failed DNS lookup for " + getDomainName()); 
		}
		else
		{
			return new DMSConnection(DMSResult.TEMPORARY_CONNECTION_ERROR, "Failed DNS lookup for " + getDomainName());
		}
	}

	private DMSConnection createConnectionToMailHost(MailHost host, long startTime, DMSMessage message)
	{
			InetAddress inetAddress = host.getAddress();
			// Returning null here skips to the next host in createConnection.
			if (inetAddress == null)
			{
				ComponentLoggerRegistry.getComponentLogger("MSD").println(getDomainName() + ": IP address null for " + host.getName() + " (" + (CRMTime.getCurrentMillis() - startTime) + " msec)");
				return null;
			}
			if (iaLoopback == null)
			{
				try
				{
					iaLoopback = InetAddress.getByName("127.0.0.1");
				}
				catch (UnknownHostException e)
				{
					Assertions.kcassert(false);
				}
			}
			if (inetAddress.equals(iaLoopback))
			{
				ComponentLoggerRegistry.getComponentLogger("MSD").println(getDomainName() + ": Failure, IP address is 127.0.0.1 for " + host.getName() + " (" + (CRMTime.getCurrentMillis() - startTime) + " msec)");
				return null;
			}
			boolean requiresEncryption = message.getEncryption() != SmtpSendable.Encryption.NONE;
			ComponentLoggerRegistry.getComponentLogger("MSDV").println(getDomainName() + ": create new connection to: " + host.getName() + " (IA:" + inetAddress.toString() + ")");
			DMSConnection connection = new DMSConnection(this);
			connection.prepareConnection(message);
			int result = -1;
			if (requiresEncryption)
			{
				result = connection.connectWithEncryption(inetAddress);
			}
			else
			{
				result = connection.connect(inetAddress);
			}
			if (result != SmtpSender.SUCCESS)
			{
				ComponentLoggerRegistry.getComponentLogger("MSD").println(
						getDomainName() + ": Failing to create connection to " + host.getName() + "/" + inetAddress.getHostAddress() + " after " + (CRMTime.getCurrentMillis() - startTime) + " msec. Error = " + connection.getLastError());
				// A permanent connection error or a TLS error stops the host loop with an error
				// carrier. Any other failure returns null, so the next host is tried.
				if (result == SmtpSender.PERMANENT_CONNECTION_ERROR)
				{
					return new DMSConnection(DMSResult.PERMANENT_CONNECTION_ERROR,
							"Failed to create connection to " + host.getName() + " (" + inetAddress.getHostAddress() + "), Error = " + connection.getLastError());
				}
				else if (result == SmtpSender.TLS_ERROR)
				{
					// the server could not provide the required TLS connection
					return new DMSConnection(DMSResult.TLS_CONNECTION_ERROR,
    					"Failed to create TLS connection to " + host.getName() + " (" + inetAddress.getHostAddress() + "), domain= " + getDomainName());
				}
				else
				{
					return null;
				}
			}
			if(statistics != null)
			{
				// Measured from the start of getConnection, so this includes cache checks, waiting
				// and DNS lookup.
				statistics.addConnectionCreationTime(CRMTime.getCurrentMillis() - startTime);
			}
			else
			{
				ComponentLoggerRegistry.getComponentLogger("MSDV").println("Statistics object not set to DMSConnectionPool");
			}
			ComponentLoggerRegistry.getComponentLogger("MSDV").println(getDomainName() + ": Good connection " + connection.getId() + " to " + host.getName() + "/" + inetAddress.getHostAddress()
					+ " after " + (CRMTime.getCurrentMillis() - startTime) + " msec");
			return connection;
	}

	/**
	 * Puts the connection in the cache; a connection pushed out of the cache
	 * is removed from its own pool and closed.
	 */
	private void cacheConnection(DMSConnection connection)
	{
		DMSConnection agedConnection = null;
		DMSConnectionPool pool = null;
		// The put, the removal from the owning pool and the close all happen under one lock, so no
		// other thread can fetch the pushed-out connection.
		synchronized(lock)
		{
			// put() returns the connection pushed out of the list, if any.
			agedConnection = agingConnectionList.put(connection);
			if(agedConnection != null)
			{
				pool = agedConnection.getConnectionPool();
				// prevent its connection pool from being confused
				pool.removeConnection(agedConnection);					
			}
			if(agedConnection != null)
			{
				ComponentLoggerRegistry.getComponentLogger("MSDV").println(
						getDomainName() + ": yield - Connection " + agedConnection.getId() + " for " + pool.getDomainName() + " (last access " 
								+ (CRMTime.getCurrentMillis() - agedConnection.getLastAccessTime()) 
								+ " msec ago) pushed out of cache for connection " + connection.getId());
				// Closing through the owning pool makes that pool's slot count drop.
				pool.closeConnection(agedConnection);
			}
			else
			{
				ComponentLoggerRegistry.getComponentLogger("MSDV").println(getDomainName() + ": yield - Connection " + connection.getId() + " has been put in cache");
			}
		}
	}

	/**
	 * Removes and returns the first cached connection with the given security setting.
	 */
	private DMSConnection findLastConnection(boolean safeConnection)
	{
		DMSConnection result = null;
		for(Iterator<DMSConnection> it = agingConnectionList.iterator(); it.hasNext(); )
		{
			DMSConnection dmsConnection = it.next();
			// Takes the first cached connection whose encryption state matches. The caller must
			// hold lock.
			if( (safeConnection && dmsConnection.isSafeConnection()) || !safeConnection && !dmsConnection.isSafeConnection())
			{
				result = dmsConnection;
				it.remove();
				break;
			}
		}
		return result;
	}
	
	protected DMSConnection findAnyConnection()
	{
		// Unlike findLastConnection, this leaves the connection in the list and takes no lock.
		return agingConnectionList.head();
	}
	
	protected DMSConnection getCachedConnection(boolean safeConnection)
	{
		DMSConnection connection = null;
		synchronized(lock)
		{
			connection = findLastConnection(safeConnection);
			if( connection != null )
			{
				if(statistics != null)
				{
					statistics.incrementConnectionCacheHits();
				}
				else 
					if(ComponentLoggerRegistry.getComponentLogger("MSDV").isEnabled())
					{
						ComponentLoggerRegistry.getComponentLogger("MSDV").println("Statistics object not set to DMSConnectionPool");
					}
			}
			else
			{
				if(statistics != null)
				{
					statistics.incrementConnectionCacheMisses();
				}
				else
				{
					ComponentLoggerRegistry.getComponentLogger("MSDV").println("Statistics object not set to DMSConnectionPool");
				}
			}
		}
		// The logging happens outside the lock, so toString is not run while the cache is locked.
		if ( connection != null && ComponentLoggerRegistry.getComponentLogger("MSDVV").isEnabled() )
		{
			ComponentLoggerRegistry.getComponentLogger("MSDVV").println(
					getDomainName() + ": - fetched cached connection: " + connection.toString());
		}
		return connection;
	}
	
	private void removeConnection(DMSConnection connection)
	{
		boolean removed = agingConnectionList.remove(connection);
		// Hitting this assertion means the connection was not in this pool's cache.
		Assertions.assertSkip(removed, "DMSConnectionPool: Tried to remove non-existent connection " + connection.getId() + " for " + getDomainName());
	}

	/**
	 *	decrementConnectionsInUse
	 *
	 * @requires connectionsInUse > 0
	 * @modifies connectionsInUse
	 * @effects	decrements the number of connections this pool is accounted for.
	 */
	private synchronized void decrementConnectionsInUse()
	{
		connectionsInUse--;
	}

	/**
	 *	incrementConnectionsInUse
	 *
	 *	@return 	true if another connection was successfully accounted for; false otherwise.
	 *	@modifies	connectionsInUse
	 *	@effect		increments the number of connections this pool is accounted for.
	 */
	private synchronized boolean incrementConnectionsInUse(String domain)
	{
		// The limit is re-read on every call, so a changed maximum applies to the next
		// reservation.
		if (connectionsInUse < getMaxConnections(domain))
		{
			connectionsInUse++;
			return true;
		}
		return false;
	}

	/**
	 *	getMaxConnections
	 *
	 *	@return	MSD.MaximumConnectionsPerDomain, or the value given to setMaxConnectionsPerDomain,
	 *	 if that was called.
	 */
	private int getMaxConnections(String domain)
	{
	        int maxConnections = 0;
		// An injected provider overrides MSD.MaximumConnectionsPerDomain.
		if (maxConnectionsPerDomain!= null)
		{
		    maxConnections = maxConnectionsPerDomain.getMaxConnections(domain);
		}
		else
		{
		  ParameterCallback callback = SMTPModule.getInstance().getParameterCallback();

			maxConnections = (Integer) callback.getSysParamValue("MSD.MaximumConnectionsPerDomain", "int");
		}
		return maxConnections;
	}

	/**
	 *	getConnectionsInUse
	 *
	 *	@return 	number of connections this pool is accounted for
	 *	@behavior	query
	 */
	protected int getConnectionsInUse()
	{
		return connectionsInUse;
	}

	/**
	 *	getMailHostList
	 *
	 *	@return	resolved mailhost list for this domain.
	 *	@behavior	query
	 */
	private MailHostList getMailHostList()
	{
		return MailHostResolver.getMailHosts(getDomainName());
	}

	/**
	 *	getAgingList
	 *	
	 *	@return			[the lazily-loaded] connection queue (a CRM AgingList 
	 *					with a size set by the MSD.ConnectionCacheSize param).
	 */
	protected AgingList<DMSConnection> getAgingList()
	{
		if (agingConnectionList == null)
		{
			synchronized(lock)
			{
				if(agingConnectionList == null)
				{
					int connectionCacheSize = 0;
					ParameterCallback callback = SMTPModule.getInstance().getParameterCallback();
					// The cache size is read once under the parameter's lock and registered with
					// the callback as immutable-cached. Later changes to MSD.ConnectionCacheSize
					// do not resize this list.
					synchronized (callback.getParameterLock("MSD.ConnectionCacheSize"))
					{
						connectionCacheSize = (Integer) callback.getSysParamValue("MSD.ConnectionCacheSize", "int");
						callback.registerImmutableCached("MSD.ConnectionCacheSize");
					}
					agingConnectionList = new AgingList<DMSConnection>(connectionCacheSize);
				}
			}
		}
		return agingConnectionList;
	}
	
	private synchronized void waitOnThis(long timeout)
	{
		try
		{
			// This waits on the pool's monitor, the same one notifyThis uses. An interrupt is
			// escalated and the method returns normally with the thread's interrupt flag set
			// again, so the caller can stop.
			wait(timeout);
		}
		catch (InterruptedException ex)
		{
			new CRMError(15, "DMSConnectionPool", ex).escalateDiagnostic();
			Thread.currentThread().interrupt();
		}
	}
	
	private synchronized void notifyThis()
	{
		notify();
	}
	
	public String toStringDebug()
	{
		StringBuffer sb = new StringBuffer("Connections:");
		// Iterating under lock keeps the list from changing during the dump.
		synchronized(lock)
		{
			for(Iterator<DMSConnection> it = agingConnectionList.iterator(); it.hasNext(); )
			{
				DMSConnection next = it.next();
				sb.append("\n    " + next);
			}
		}
		return sb.toString();
	}	
}
