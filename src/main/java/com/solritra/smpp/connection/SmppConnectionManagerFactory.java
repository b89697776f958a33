package com.solritra.smpp.connection;

import com.solritra.common.lib.HashCache;
import com.solritra.common.logging.CRMError;
import com.solritra.common.logging.ComponentLoggerRegistry;
import com.solritra.common.net.connection.SocketConnection;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The class is to maintain connection pools to all the smpp objects.
 * <p> It maintains a hash cache which has ID of a target as the key
 * and the connection manager as a value
 */
public class SmppConnectionManagerFactory {
	
	private HashCache factory;
	public SmppConnectionManagerFactory(int cacheSize) {
		if (factory == null) {
			factory = new HashCache(cacheSize);
		}
	}
	
	/**
	* The function is to get a SMPP Server connection from the connection Pool.
	* @param smppServerID - id of the smpp server.
	* @param wait - to wait for the connection from the SMPP Server Connection Pool
	* @param encrypted  - to allow encryption or not.
	* @return SocketConnection - the SMPP server's connection object from the Connecton Manager Pool.
	*/
	public SocketConnection fetchConnection(long smppServerID, boolean wait, boolean encrypted) {
		SmppConnectionManager manager = (SmppConnectionManager) factory.get(new Long(smppServerID));
		
		// A missing manager is escalated as a warning under 1033 and null is returned, so callers
		// must handle null.
		if (manager == null) {
			String errorMsg = "SMPP host with id " + smppServerID + " not found in cache";
			CRMError crmEx = new CRMError(1033, errorMsg);
			crmEx.escalateWarning();
			return null;
		}
		return manager.fetchConnection(wait, encrypted);
	}

	/**
	* This method updates the SmppConnectionMangerCache
	* @param smppServers - to update the SMPP Manager object with new set of parameters for a Smpp Server
	* @param recvService - an instance of the smsc interface which is to be used for the sms request it receives
	*/
	public void UpdateSmppConnectionMgrCache(HashMap smppServers, ISmppReceiverHandler recvService) {	
		ComponentLoggerRegistry.getComponentLogger("SS").println("Updating SMPP Connection Manager cache, servers received " + smppServers);
		// Holding the factory lock keeps concurrent cache updates from interleaving.
		synchronized(factory) {
			Set keys = smppServers.keySet();
			Iterator iterator = keys.iterator();
			// Only servers present in the map are visited. A server missing from it keeps its
			// cached manager.
			while(iterator.hasNext())
			{
				Long id = (Long)iterator.next();			
				SmppServerProp smppServerProp = (SmppServerProp) smppServers.get(id);
				SmppHostPort smppHostPort = smppServerProp.getSmppHostPort();
				HashMap smppSenders = smppServerProp.getSmppSenders();
				Date lastSendersUpdateTime = smppServerProp.getSenderLastUpdateTime();
				HashMap tlvParams = smppServerProp.getSmppServerTLV();
				Date lastTLVUpdateTime= smppServerProp.getTLVLastUpdateTime();

				String name = "";
				if(factory.containsKey(id))
				{								
					SmppConnectionManager mgr = (SmppConnectionManager) factory.get(id);
					name = mgr.getName();
					// A newer server row either removes the manager or replaces its settings,
					// senders and TLVs together. The continue then skips the separate sender and
					// TLV checks, which apply only when the server row is unchanged.
					if(smppHostPort.getUpdateDate().after(mgr.getServerUpdateTime()))
					{						
						if(smppHostPort.getStatus() == ISmppServer.STATUS_INACTIVE || smppHostPort.isDeleted())
						{							
							//release the connection pools forcefully
							mgr.shutdownManager();							
							// Removed under the row's getID(), which must equal the map key for
							// the entry to go.
							factory.remove(new Long(smppHostPort.getID()));
							ComponentLoggerRegistry.getComponentLogger("SS").println("Removed deleted/deactivated SMPP server " + name + " from cache");
						}														
						else // blindly update the parameters. 
						{
							ComponentLoggerRegistry.getComponentLogger("SS").println("Connection properties changed for SMPP server " + name + " ,updating target");
							mgr.updateTarget(smppHostPort);
							mgr.updateSenders(smppSenders, lastSendersUpdateTime);
							mgr.updateTLVParams(tlvParams, lastTLVUpdateTime);							
						}
						continue;
					}										
										
					// Senders are replaced when the manager has no timestamp yet and the new map
					// is non-empty, or when the new timestamp is strictly later. Equal timestamps
					// change nothing.
					if((mgr.getSenderUpdateTime() == null && smppSenders.size() > 0) ||
						(mgr.getSenderUpdateTime() != null && lastSendersUpdateTime.after(mgr.getSenderUpdateTime())))
					{
						ComponentLoggerRegistry.getComponentLogger("SS").println("Senders modified SMPP server " + name + " ,updating senders list");
						mgr.updateSenders(smppSenders, lastSendersUpdateTime);
					}

					// Same rule as for senders, applied to the TLV parameters.
					if((mgr.getTLVUpdateTime() == null && tlvParams.size() > 0) ||
						(mgr.getTLVUpdateTime() != null && lastTLVUpdateTime.after(mgr.getTLVUpdateTime())))
					{
						ComponentLoggerRegistry.getComponentLogger("SS").println("TLV params modified SMPP server " + name + " ,updating TLV param list");
						mgr.updateTLVParams(tlvParams, lastTLVUpdateTime);
					}

				}else {
					//If it is new, create connection to this SMPP server 
     				boolean deleted = smppHostPort.isDeleted();
     				int status = smppHostPort.getStatus();
					// Only active, undeleted servers get a manager. A skipped server is checked
					// again on every later update, since it is not cached.
					if (deleted == false && status == ISmppServer.STATUS_ACTIVE) {
						// The constructor starts the connection pool at once.
						SmppConnectionManager smppConnMgr = new SmppConnectionManager(smppHostPort, smppSenders, tlvParams,
										lastSendersUpdateTime, lastTLVUpdateTime, recvService);
						factory.put(new Long(smppHostPort.getID()), smppConnMgr);
					}
				}
			}
		}
	}
}
