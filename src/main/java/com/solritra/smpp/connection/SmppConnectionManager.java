package com.solritra.smpp.connection;

import com.solritra.common.lib.CRMTime;
import com.solritra.common.lib.ErrorMonitor;
import com.solritra.common.logging.ComponentLoggerRegistry;
import com.solritra.common.net.connection.ConnectionPool;
import com.solritra.common.net.connection.PersistentMultipleConnectionManager;
import com.solritra.common.net.connection.SocketConnection;
import com.solritra.common.net.connection.SocketConnector;
import com.solritra.smpp.SMPPModule;
import com.solritra.smpp.protocol.message.SMPPRequest;
import com.solritra.smpp.protocol.message.tlv.Tag;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * This class maintains the Connection Manager for all the smpp objects
 * <p>
 * The connection manager maintains the connection pools for one 
 * SMPP server.  
 */
public class SmppConnectionManager extends PersistentMultipleConnectionManager {
	
	private SmppHostPort smppHostPort = null;
	
	/**
	 * Guards smppHostPort and updateTime while updateTarget copies new properties in.
	 */
	private ReadWriteLock rwLock;  // object of reader writer strategy
	
	/**
	 * Starts at construction time and changes only when updateTarget decides connections must be
	 * dropped.
	 */
	private Date updateTime = new Date(CRMTime.getCurrentMillis());

	//smppSenders to be placed in a hash with key as smppSenderId and value as SmppSender object
	private HashMap smppSenders = null;
	
	private Date lastSenderUpdateTime = null;

	private HashMap tlvParams = new HashMap();
	
	private Date lastTLVUpdateTime = null;
	
	/**
	 * Guards the smppSenders map and lastSenderUpdateTime when either is swapped or read for a
	 * pick.
	 */
	private Object lockOnSenders = new Object();
	
	private ISmppReceiverHandler recvService = null;

	/**
	 * Written in shutdownManager() and read in yieldPool and fetchPool, always under the vPools
	 * lock.
	 */
	boolean shutdownManager = false;
	
	/**
	* Constructor for the Connection Manager for the SMPP servers.
	* 
	* @param smppServerProp  SmppHostPort contains the socket address 
	*/
	public SmppConnectionManager(SmppHostPort smppServerProp, HashMap smppSenders, HashMap smppTLVParams, 
							Date lastSenderUpdateTime, Date lastTLVUpdateTime, ISmppReceiverHandler recvService) {
		rwLock = new ReadWriteLock();
		this.recvService = recvService;

		// Connection-establish failures escalate at 10 and again at 50, both under error code
		// 1031.
		int cEstablishFailuresWarning = 10;
		int cEstablishFailuresCritical = 50;
		ErrorMonitor errorMonitor = new ErrorMonitor();
		errorMonitor.addEscalation(cEstablishFailuresWarning, 1031);
		errorMonitor.addEscalation(cEstablishFailuresCritical, 1031);
		setErrorMonitor(errorMonitor);
		
		//////////////////////////////////////////////////////////////////
		//using a socket builder here is hard-coded.
		//////////////////////////////////////////////////////////////////
		this.smppSenders = smppSenders;
		this.lastSenderUpdateTime = lastSenderUpdateTime;
		smppHostPort = smppServerProp;
		// Must come after the smppHostPort assignment, because defineTags logs its host.
		defineTags(smppTLVParams);
		this.lastTLVUpdateTime = lastTLVUpdateTime;
		SocketConnector sc = new SocketConnector(smppHostPort);
		// The pool's establishConnection opens sockets through this builder, so it is set before
		// the pool is created.
		smppHostPort.setSocketBuilder(sc);
		SmppConnectionPool pool = new SmppConnectionPool(this, smppHostPort);
		super.addConnectionPool(pool);
		// Started last: new connections call back into isReceiver() and getMaxConnections(), which
		// need recvService and smppHostPort already set.
		startupPool();
	}

	/**
	* The function is to get a SMPP connection from the connection Pool.
	* @param waitForConnection - to wait for for the connection or not
	* @param allowEncryption  - allow encryption or not
	* @return SocketConnection - the connection object which was fetched from the pool
	*/	
	public SocketConnection fetchConnection(boolean waitForConnection, boolean allowEncryption) {
		SmppConnection smpp = (SmppConnection) super.fetchConnection(waitForConnection, allowEncryption);
		int i = 0;
		// Read and unboxed on every call.
		int maxFetchConnection = (Integer)SMPPModule.getInstance()
				.getParameterCallback().getSysParamValue("MS.MaxFetchConnection", "valueNoCache");
		// discard dead connections, up to maxFetchConnection retries; when the last one is dead
		// too, it is released and no connection is returned
		while (smpp != null && !smpp.isAlive()) {
			smpp.releaseConnection(new Exception("Time out"));
			smpp = (i++ < maxFetchConnection) ? (SmppConnection) super.fetchConnection(waitForConnection, allowEncryption) : null;
		}
		if (smpp != null) {
			ComponentLoggerRegistry.getComponentLogger("SS").println("good connection!");
		}
		return smpp;
	}

	/**
	* The function is to Shutdown the  Manager
	*/
	public void shutdownManager() {
		
		super.shutdownManager();		
		synchronized(vPools) {		    
			// Set under the vPools lock that yieldPool and fetchPool also hold. A pool yielded
			// after this point is shut down rather than re-queued.
			shutdownManager = true;
		}		
		super.shutdownPool();
	}
	
	/**
	* The function is to return a pool back to the pool free list 
	* @param pool - the pool to return to the free pool list
	*/
	protected void yieldPool(ConnectionPool pool) {
		boolean shutdownPool = false;
		synchronized (vPools) {
			if (shutdownManager) {
				shutdownPool = true;
			}
			else {
				vPools.add(pool);
				// Notifies one waiter: one pool added can satisfy only one fetchPool caller.
				vPools.notify();
			}
		}
		if (shutdownPool) {			
			// Called outside the vPools lock, so that monitor is not held while the pool shuts
			// down.
			pool.shutdown();
		}
	}
	
	/**
	* The function is to get a pool from the free pool list 
	* @return the pool removed from the free pool list
	*/
	protected ConnectionPool fetchPool()
			throws ConnManagerClosingException {
		ConnectionPool pool;
		synchronized (vPools) {
			while (vPools.size() == 0) {
				try {
					// The 10-second timeout bounds how long a waiter goes before rechecking
					// shutdownManager.
					vPools.wait(WAIT_TIMEOUT);
				}
				catch (InterruptedException ex) {
					// Wait Returned
				}
				// Shutdown is noticed only while the list is empty; a queued pool is still handed
				// out.
				if (shutdownManager) {
					throw new ConnManagerClosingException("SmppConnectionManager is shutting down, name = " + smppHostPort.getDataRow().getName());
				}
			}
			// Pools are handed out first-in, first-out from the head of vPools.
			pool = (ConnectionPool) vPools.remove(0);
		}
		return pool;
	}

	public Date getServerUpdateTime(){
		return smppHostPort.getUpdateDate();
	}
	
	public Date getSenderUpdateTime() {
		return lastSenderUpdateTime;
	}

	public Date getTLVUpdateTime(){
		return lastTLVUpdateTime;
	}

	/**
	* The function is to get the host name of the SMPP server
	* @return String the host name
	*/
	public String getName() {		
		return smppHostPort.getHost();
	}		

	public int getMaxConnections(){
		// The read lock is taken and released before the field is read. A caller therefore waits
		// out any write in progress or queued.
		rwLock.getReadLock();
		rwLock.done();
		return smppHostPort.getMaxConnections();
	}
	
	public SmppHostPort getSmppProperties() {
		rwLock.getReadLock();
		rwLock.done();
		return smppHostPort;
	}

 	/**
	* The function is to get the update time of the target properties
	* @return Date the current Update time
	*/
	public Date getUpdatedTime() {		
		rwLock.getReadLock();
		rwLock.done();
		return updateTime;		
	}	

	/**
	* The function is to get a sender from the list of senders
	* @param senderId - sender ID, 0 picks a random sender
	* @return ISmppSender the smpp sender object	 
	*/
	public ISmppSender getSenderAddress(long senderId) {
		ISmppSender smppSenderRow = null;
		int randomIndex = 0;
		synchronized(lockOnSenders) {
			if(senderId == 0) {
				Random generator = new Random();
				// With an empty sender map, nextInt(0) throws IllegalArgumentException. With 3
				// senders and index 2, the third value in HashMap iteration order is picked.
				randomIndex = generator.nextInt(smppSenders.size());
				Collection senderAddrss= smppSenders.values();
				int count = 0;
				Iterator iter = senderAddrss.iterator();
				while(iter.hasNext()){
					smppSenderRow =(ISmppSender)iter.next();
					if(count == randomIndex){
						break;
					}
					count++;
				}
			}else {
				// Keys are Long, so the id is boxed before lookup. An unknown id returns null.
				smppSenderRow =(ISmppSender)smppSenders.get(new Long(senderId));
			}
		}
		return smppSenderRow;
	}
	
	/**
	* The function is to get the TLV parameters to be sent in the Submit_SM or Deliver_SM
	* @return HashMap - TLV parameters for this smpp server
	*/
	public HashMap getTLVParams() {
		// A shallow copy: callers get their own map but share its tag keys and values. It is taken
		// under the lock that updateTLVParams holds while it adds entries.
		synchronized(tlvParams) {
			return (HashMap) tlvParams.clone();
		}
	}

	/**
	* The function is to check if this connection is a receiver
	* @return boolean - T/F value
	*/  
	public boolean isReceiver() {
		// A manager is a receiver only when a handler was given at construction.
		return recvService != null;
	}

	/**
	* The function is to update target properties with new target properties
	* @param newTarget - the target properties to be updated with 
	*/  
	public void updateTarget(SmppHostPort newTarget) {

		boolean dropExistingConnections = false;
		// Any of these changes, for senders and receivers alike, means existing connections must
		// be dropped.
		if(smppHostPort.getBindTON() != newTarget.getBindTON() || 
		   smppHostPort.getBindNPI() != newTarget.getBindNPI() ||
		   smppHostPort.getPort() != newTarget.getPort() ||
		   smppHostPort.getMaxConnections() != newTarget.getMaxConnections() ||
		   smppHostPort.getDataRow().getEnqInterval() != newTarget.getDataRow().getEnqInterval() ||
		   !areStrValuesEqual(smppHostPort.getHost(), newTarget.getHost()) ||
		   !areStrValuesEqual(smppHostPort.getLoginName(), newTarget.getLoginName()) || 
		   !areStrValuesEqual (smppHostPort.getPassword(), newTarget.getPassword()) ||
    	   !areStrValuesEqual(smppHostPort.getDataRow().getSystemType(), newTarget.getDataRow().getSystemType())) {
			dropExistingConnections = true;
		}
		
		if(!dropExistingConnections) {
			// Senders also drop on a message-rate change, and receivers on an address-range
			// change.
			if(!isReceiver()) {	//for SmppConnection
				if(smppHostPort.getDataRow().getNumMsgsPerSec() != newTarget.getDataRow().getNumMsgsPerSec()) {
					dropExistingConnections = true;
				}			
			}else {		//for SmppReceiverConnection	
				if(!areStrValuesEqual(smppHostPort.getDataRow().getAddressRange(), 
				   newTarget.getDataRow().getAddressRange())) {
					dropExistingConnections = true;
				}
			}
		}

		rwLock.getWriteLock();	
		ComponentLoggerRegistry.getComponentLogger("SSV").println(
			"Updating properties of target, new Porperties =  " + newTarget.toString());	
		// Updated through copy() rather than replaced, so the pool and SocketConnector built with
		// this same reference see it.
		smppHostPort.copy(newTarget);
		if (dropExistingConnections) {
			updateTime = new Date(CRMTime.getCurrentMillis());
		}
		rwLock.done();
		// Only receivers are released here. Sender pools see the change through the new
		// updateTime, exposed by SmppConnectionPool.getPropertyUpdateTime().
		if(isReceiver() && dropExistingConnections) {
			super.releaseAllConnections();	
		}		
	}

	/**
	* The function is to update senders with new senders map
	* @param smppSenders - the new senders for the server
	*/  
	public void updateSenders(HashMap smppSenders, Date lastUpdateTime) {
		
		synchronized(lockOnSenders) {
			// The map is kept by reference, not copied.
			this.smppSenders = smppSenders;
			lastSenderUpdateTime = lastUpdateTime;
		}		
	}	

	/**
	* The function is to update TLV parameters with new parameters map
	* @param smppTLVParams - the new tlv parameters for the smpp server
	*/  
	public void updateTLVParams(HashMap smppTLVParams, Date lastUpdateTime) {
		
		// defineTags only adds or overwrites entries, so a tag missing from the new map stays in
		// tlvParams.
		synchronized(tlvParams) {
			defineTags(smppTLVParams);
			lastTLVUpdateTime = lastUpdateTime;
		}		
	}

	private void defineTags(HashMap smppTLVParams) {
		Set s = smppTLVParams.keySet();
		Iterator i = s.iterator();
		while(i.hasNext()) {
			// Keys must be Long and values SmppTLVObject, or the casts throw ClassCastException.
			Long id = (Long)i.next();			
			SmppTLVObject smppTLVObject = (SmppTLVObject)smppTLVParams.get(id);
			Tag t = null;
			// Tags are defined on the Tag class, shared by every manager. Once an id is defined,
			// later type or length values for it are not applied, only the value.
			if(!Tag.isTagDefined(id.intValue())) {
				 t = Tag.defineTag(id.intValue(), smppTLVObject.tlv_type, null,
				  						smppTLVObject.tlv_min_len, smppTLVObject.tlv_max_len);	
				 ComponentLoggerRegistry.getComponentLogger("SSV").println
				 	("Defined optional parameter with id = " + id.intValue() + " for smpp server " 
				 	+ smppHostPort.getHost());
			}else {
				t = Tag.getTag(id.intValue());
			}
			tlvParams.put(t, smppTLVObject.tlv_value);
		}	
	}
	
	public void handleNewRequest(SmppReceiverConnection conn, SMPPRequest request) {
		// Only valid on receiver managers; recvService is null for senders.
		recvService.handle(conn, request);
	}
		
	/**
	* This class is to plug a algorithm for reader and writer.
	*/	
	class ReadWriteLock {

		private Object lockObj = new Object();

		private int totalReadLocksGiven;

		private boolean writeLockIssued = false;

		private int threadsWaitingForWriteLock;

		/**
		* Class constructor.
		*/
		public ReadWriteLock() {}
		/**
		* Gets a read lock on the associated object.
		*/
		public void getReadLock() {
			synchronized (lockObj) {
				// Readers also wait while any writer is queued, so a steady stream of readers
				// cannot starve a writer.
				while (writeLockIssued || threadsWaitingForWriteLock != 0)
					try {
						// Interrupts are swallowed and the wait resumes.
						lockObj.wait();
					} catch (InterruptedException ae) {}
				totalReadLocksGiven++;
			}
		}
		/**
		* Gets a write lock on the associated object.
		*/
		public void getWriteLock() {
			synchronized (lockObj) {
				// Counted before waiting so that new readers back off at once.
				threadsWaitingForWriteLock++;
				// Not reentrant: a thread holding a read lock that asks for the write lock waits
				// forever.
				while (totalReadLocksGiven != 0 || writeLockIssued)
					try {
						lockObj.wait();
					} catch (InterruptedException ae) {}
				threadsWaitingForWriteLock--;
				writeLockIssued = true;
			}
		}
		/**
		* Releases the lock held.
		*/
		public void done() {
			synchronized (lockObj) {
				if (totalReadLocksGiven == 0 && !writeLockIssued) {
					System.out.println(" Error: Invalid call to release the lock");
					return;
				}
				// Releases a write lock if one is issued, otherwise one read lock. It does not
				// check which lock the calling thread holds.
				if (writeLockIssued)
					writeLockIssued = false;
				else
					totalReadLocksGiven--;
				// Readers and writers wait on one monitor under different conditions, so all are
				// woken to recheck.
				lockObj.notifyAll();
			}
		}
	}

	/**
	 * Null-tolerant comparison: two nulls are equal, and one null against a value is not.
	 */
	private static boolean areStrValuesEqual(String str1, String str2) {
		if(str1 == null && str2 == null) {
			return true;
		}else if(str1 != null && str2 != null) {
			return (str1.equals(str2));
		}else {
			return false;
		}
	}	
}
