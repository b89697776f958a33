package com.solritra.smtp.dms;

import com.solritra.common.lib.CRMTime;
import com.solritra.smtp.SMTPModule;
import com.solritra.smtp.protocol.SmtpSendable;
import com.solritra.smtp.protocol.SmtpSender;

import java.net.InetAddress;
import java.util.Date;

/**
 *  This class represents the socket connection to the world.
 */
final class DMSConnection
{
	private DMSConnectionPool owner;
	private InetAddress inetAddress;
	private long lastAccessTime;
	private SmtpSender smtp;		// Keeps track of the connection.
	private int messagesSentOk;
	private int messagesFailed;
	/**
	 * Zero marks a real connection. Any other value marks an error carrier built by the
	 * two-argument constructor. A carrier has no SmtpSender, so only getStatus and getLastError
	 * apply to it.
	 */
	private int status = 0;
	private String statusMessage = null;

	/**
	 *  The pool creates it. No connection is opened until connect is called.
	 */
	DMSConnection(DMSConnectionPool owner)
	{
		this.owner = owner;
		smtp = new SmtpSender();
		smtp.doDotStuffing(false);
	}

	/**
	 * Used to create a connection to carry error status and a message
	 */
	DMSConnection(int status, String message)
	{
		this.status = status;
		this.statusMessage = message;
	}

	public DMSConnectionPool getConnectionPool()
	{
		return owner;
	}

	public void prepareConnection(DMSMessage message)
	{
		int timeout;
		if (message.isFirstSendAttempt())
		{
			// First attempts and retries use separate read timeouts. Call this before connecting
			// and again each time a cached connection is reused.
			timeout = (Integer) SMTPModule.getInstance().getParameterCallback().getSysParamValue("MS.SmtpReadTimeOutSeconds", "seconds");
		}
		else
		{
			timeout = (Integer) SMTPModule.getInstance().getParameterCallback().getSysParamValue("MSD.SmtpRetryReadTimeOutSeconds", "seconds");
		}

		smtp.setTimeout(timeout);
	}

	/**
	 * Connect to the mail host
	 * 
	 * @return 0 on success, otherwise the SmtpSender error code
	 */
	public int connect(InetAddress inetAddress)
	{
		this.inetAddress = inetAddress;
		// The counters restart on every connect, so the pool's per-connection message limit counts
		// from this connect.
		messagesSentOk = 0;
		messagesFailed = 0;
		int result = smtp.connect(inetAddress);
		if (result == 0)
		{
			updateLastAccessTime();
		}
		return result;
	}
	
	public int connectWithEncryption(InetAddress inetAddress)
	{
		this.inetAddress = inetAddress;
		messagesSentOk = 0;
		messagesFailed = 0;
		int result = smtp.connectWithEncryption(inetAddress);
		if (result == 0)
		{
			updateLastAccessTime();
		}
		return result;
	}

	public int sendMessage(SmtpSendable message)
	{
		int result = smtp.sendMessage(message);
		if (result == 0)
		{
			messagesSentOk++;
			updateLastAccessTime();
		}
		else
		{
			// A failed send does not refresh the access time, so isAlive measures idle time since
			// the last success.
			messagesFailed++;
		}
		return result;
	}

	public String getLastError()
	{
		if (statusMessage != null)
		{
			return statusMessage;
		}
		return smtp.getLastError();
	}

	@Override
	public void finalize()
	{
		close();
	}

	public void close()
	{
		// An error carrier, or a connection already closed, has no sender.
		if (smtp != null)
		{
			smtp.close();
		}
		// After close, getId returns -1 and any other use of the sender fails.
		smtp = null; // To make sure we don't use it
		owner = null;
	}

	public boolean isAlive()
	{
		int checkTimeout = 1000 * ((Integer) SMTPModule.getInstance().getParameterCallback().getSysParamValue("MS.CheckTimeOutPeriod", "valueNoCache")).intValue();
		// Math.abs keeps a clock step backwards from forcing a reset. With MS.CheckTimeOutPeriod =
		// 30, a connection used within the last 30000 ms counts as alive without a server round
		// trip.
		if (Math.abs(lastAccessTime - CRMTime.getCurrentMillis()) < checkTimeout)
		{
			return true;
		}
		// Idle too long; the connection may have broken while sitting in cache,
		// so verify it with a reset.
		return smtp.reset();
	}

	private void updateLastAccessTime()
	{
		lastAccessTime = CRMTime.getCurrentMillis();
	}

	public long getLastAccessTime()
	{
		return lastAccessTime;
	}

	public int getMessagesSent()
	{
		return messagesSentOk;
	}
	
	public int getStatus()
	{
		return status;
	}

	public int getId()
	{
		if (smtp != null)
		{
			return smtp.getId();
		}
		return -1;
	}

	@Override
	public String toString()
	{
		return "Connection id=" + getId() + ", IP=" + inetAddress.getHostAddress() + ", messages sent=" + getMessagesSent() + ", messages failed=" + messagesFailed + ", last access="
				+ (new Date(getLastAccessTime())) + ", smtp obj=" + ((smtp!=null) ? smtp.toString() : "null");
	}
	
	public boolean isSafeConnection()
	{
		return smtp.isEncryptedConnection();
	}

}
