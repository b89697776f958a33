package com.solritra.smpp.connection;

import com.solritra.common.logging.CRMError;
import com.solritra.common.net.connection.HostPort;
import com.solritra.common.net.connection.SimpleConnectionPool;
import com.solritra.common.net.connection.SocketConnection;

import java.util.Date;

/**
 *
 *Class describing the properties and methods related
 *to the connectionpool. based on SmppConnection(to smpp
 *servers or smsc)
 */

//To implement the super interface methods.
public class SmppConnectionPool extends SimpleConnectionPool {

	public SmppConnectionPool(SmppConnectionManager manager, HostPort location) {
		super(manager, location);		
	}

	/**
	* This function adds a new connection to this connection pool
	* @param sconn - the socket connection object for this new connection
	* @param encrypted allows encryption or not.
	* @return boolean
	*/	
	public boolean addConnection(SocketConnection sconn, boolean encrypted) {
		
		SmppConnectionManager mgr = (SmppConnectionManager)getManager();
		// Receiver managers get SmppReceiverConnection instances instead.
		if(mgr.isReceiver()) {
			return addReceiverConnection(sconn);
		}
		SmppConnection conn = new SmppConnection(sconn, mgr);
		// A failed connection is closed, escalated under 1030 and not added, and the method still
		// returns true.
		if (conn.connect() != SmppConnection.SUCCESS) {
				String errorMsg = conn.getLastError();
			   	//we have some error handling for the conn.connect()
				conn.close();				
				CRMError crmEx = new CRMError(1030, new Exception(errorMsg));
				crmEx.escalate();				
				return true;
		}		
		super.addConnection(conn, encrypted);
		return true;
	}
	
	private boolean addReceiverConnection(SocketConnection sconn) {
		SmppReceiverConnection conn = null;
		SmppConnectionManager mgr = (SmppConnectionManager)getManager();
		conn = new SmppReceiverConnection(sconn, mgr);
		if (conn.connect() != SmppReceiverConnection.SUCCESS) {
			String errorMsg = conn.getLastError();
		   	//we have some error handling for the conn.connect())
			conn.close();			
			CRMError crmEx = new CRMError(1032, new Exception(errorMsg));
			crmEx.escalate();
			return true;
		}		
		// Receiver connections are always added unencrypted, whatever the caller asked.
		super.addConnection(conn, false);
		return true;		
	}
	/**
	* This function establishes a new connection to this connection pool
	* @param encrypted allows encryption from this connection pool or not
	* @return boolean
	*/	
	public boolean establishConnection(boolean encrypted) {

		int conCurr = super.getConnectionCount();	//number of connections currently in the pool
		SmppConnectionManager mgr = (SmppConnectionManager)super.getManager();
		// At or above the manager's limit no socket is opened and true is returned. For example,
		// with a limit of 5 and 5 connections, nothing is created.
		if (conCurr >= mgr.getMaxConnections()) {
			return true;
		}
		
        // The builder is the SocketConnector set on the target by the manager's constructor.
        return super.getTarget().getSocketBuilder().createSocket(encrypted);		
	}	
	
	public Date getPropertyUpdateTime() {
		SmppConnectionManager mgr = (SmppConnectionManager)getManager();
		// The time updateTarget last decided existing connections must be dropped.
		return mgr.getUpdatedTime();
	}
}
