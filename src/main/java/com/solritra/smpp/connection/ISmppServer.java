package com.solritra.smpp.connection;

import java.util.Date;

/**
 *
 *  This interface is for all the smpp server loosely coupled definition.
 *
 *  For the smpp server is a SMSC in fact, we call it server here.
 */
public interface ISmppServer {

	/**
	 * Marks a numeric setting that has no value.
	 */
	public static final int VALUE_NOT_SET = -1;

	// SMSC Transmission Modes.
	public static final int MODE_SMSC_DEFAULT = 0;
	public static final int MODE_DATAGRAM = 1;
	public static final int MODE_TRANSACTION = 2;
	public static final int MODE_STORE_AND_FORWARD = 3;

	// SMSC Database Status.	
	public static final int STATUS_ACTIVE = 1;
	/**
	 * In SmppConnectionManagerFactory only STATUS_ACTIVE gets a new manager, and STATUS_INACTIVE
	 * shuts an existing one down.
	 */
	public static final int STATUS_INACTIVE = 2;
	public static final int STATUS_INCOMPLETE = 3;

	public String getHostName();
	public int getServerPort();
	public int getMaxConnAllowed();

	public long getID();
	public String getLoginName();
	public String getPassword();
	public boolean isDeleted() ;
	public int getStatus();
	public Date getUpdateDate() ;
	
	public int getBindTON();
	public int getBindNPI() ;
	public int getSmppVersion();

	public String getSystemType();
	public String getAddressRange();
	public int getEnqInterval();
	public int getNumMsgsPerSec();
	
	public String getName();
}
