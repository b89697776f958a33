/*
 * Wraps a server configuration row as a HostPort, taking host, port and connection limit from the
 * row at construction. Login name, password, status, bind TON/NPI, deleted flag and update date
 * are read from the current row on every call, so a row swapped in by setDataRow shows up in later
 * reads.
 */
package com.solritra.smpp.connection;

import com.solritra.common.logging.Assertions;
import com.solritra.common.net.connection.HostPort;

import java.io.Serializable;
import java.util.Date;

public class SmppHostPort 
	extends HostPort 
	implements Serializable
{
	
	String loginName = "";

	String password = "";

	ISmppServer smppServerRow = null;
		
	public SmppHostPort( ISmppServer smppServerRow ) 
	{
		// A maximum of zero or less becomes 1; for example, a row allowing 0 connections gives a
		// limit of 1.
		super( smppServerRow.getHostName(), smppServerRow.getServerPort(), 
			smppServerRow.getMaxConnAllowed() <= 0 ? 1 : smppServerRow.getMaxConnAllowed() );
		this.smppServerRow = smppServerRow;
	}
	
	public long getID()
	{
		return smppServerRow.getID();
	}
	
	/**
	 * Synchronized together with getDataRow, so readers on other threads see the latest row.
	 */
	public synchronized void setDataRow( ISmppServer newRow )
	{
		smppServerRow = newRow;
	}

	public synchronized ISmppServer getDataRow()
	{
		return smppServerRow;
	}
	
	public String getLoginName()
	{
		return getDataRow().getLoginName();
	}
	
	public String getPassword()
	{
		return getDataRow().getPassword();
	}
	
	public boolean isDeleted()
	{
		return getDataRow().isDeleted();
	}
	
	public int getStatus()
	{
		return getDataRow().getStatus();
	}
	
	public Date getUpdateDate()
	{
		return getDataRow().getUpdateDate();
	}
	
	public int getBindTON()
	{
		return getDataRow().getBindTON();
	}
	
	public int getBindNPI()
	{
		return getDataRow().getBindNPI();
	}
	
	public void copy( SmppHostPort copyFrom )
	{
		setDataRow( copyFrom.getDataRow() );
		setHost(copyFrom.getHost());
		setPort(copyFrom.getPort());
		// Reads the row set two lines above, so the limit follows copyFrom's row.
		setMaxConnections( getDataRow().getMaxConnAllowed() <= 0 ? 1 : getDataRow().getMaxConnAllowed() );
	}
	
	public String toString()
	{
		return "Host: " + getHost() + ':' + getPort() + "-" + getMaxConnections();
	}

	public Object clone()
	{
		try
		{
			return super.clone();	
		}
		catch (CloneNotSupportedException e)
		{
			Assertions.kcassert( false, "Must be Cloneable" );
			return null;
		}
	}	
}
