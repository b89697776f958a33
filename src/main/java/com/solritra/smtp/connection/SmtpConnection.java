package com.solritra.smtp.connection;

import com.solritra.common.ParameterCallback;
import com.solritra.common.lib.CRMTime;
import com.solritra.common.net.connection.SocketConnection;
import com.solritra.smtp.SMTPModule;
import com.solritra.smtp.protocol.SmtpSendable;
import com.solritra.smtp.protocol.SmtpSender;

/**
 * An SMTP connection description that extends a socket connection.  It contains
 * an instance of the SMTP sender, as well as other information about the SMTP
 * connection.
 */
public final class SmtpConnection extends SocketConnection
{
    private long lastAccessTime;
    private SmtpSender smtp = new SmtpSender();
    private int messagesSentOk;
    private int messagesFailed;

    /**
     * Creates an SmtpConnection object around an SocketConnection.
     */
    SmtpConnection(SocketConnection sconn)
    {
        super(sconn);
        smtp.doDotStuffing(false);
    }

    /**
     * Opens the SMTP session over the socket, optionally encrypted.
     *
     * @return 0 on success, non-zero on error.
     */
    int connect(boolean encrypted)
    {
        // The counters restart with each new SMTP session, so they only ever describe the current
        // session.
        messagesSentOk = 0;
        messagesFailed = 0;
        int result;
        int timeout = 0;
        ParameterCallback callback = SMTPModule.getInstance().getParameterCallback();        
        // The timeout is read and registered as immutable-cached under the parameter's own lock,
        // so other threads holding that lock see both steps together.
        synchronized (callback.getParameterLock("MS.SmtpReadTimeOutSeconds"))
        {
            timeout = (Integer)callback.getSysParamValue("MS.SmtpReadTimeOutSeconds", "seconds");
            callback.registerImmutableCached("MS.SmtpReadTimeOutSeconds");
        }
        smtp.setTimeout(timeout);
        if (encrypted)
        {
            result = smtp.connectWithEncryption(getSocket());
            setIsEncrypted(true);
        }
        else
        {
            result = smtp.connect(getSocket());
        }
        // Only a successful connect sets the access time, so isAlive does not treat a failed
        // session as recently used.
        if (result == 0)
        {
            updateLastAccessTime();
        }
        return result;
    }

    /**
     * Sends a message.
     *
     * @return 0 on success, non-zero on error.
     */
    public int sendMessage(SmtpSendable message)
    {
        int result = smtp.sendMessage(message);
        // Only successful sends refresh the access time. Failures are counted but leave the
        // connection looking idle to isAlive.
        if (result == 0)
        {
            messagesSentOk++;
            updateLastAccessTime();
        }
        else
        {
            messagesFailed++;
        }
        return result;
    }

    /**
     * If a method fails, this method will return a string describing
     * the last protocol error.
     */
    public String getLastError()
    {
        return smtp.getLastError();
    }

    /**
     * If a method fails, this method will return the last protocol
     * recipient error.
     */
    public String getErrorRecipient()
    {
        return smtp.getErrorRecipient();
    }

    @Override
    public void finalize()
    {
        close();
    }

    /**
     * Closes the socket.
     */
    public void close()
    {
        smtp.close();
    }

    /**
     * Determines if the connection is still alive.
     */
    @Override
    public boolean isAlive()
    {
        int checkoutTimePeriod;
        // This is read with valueNoCache on every check, so a changed period applies without a
        // restart.
        checkoutTimePeriod = (Integer)SMTPModule.getInstance().getParameterCallback().getSysParamValue("MS.CheckTimeOutPeriod", "valueNoCache");
        // Inside the period since last use, the connection counts as alive with no server round
        // trip. For example, a period of 30 gives a 30000 ms window. Math.abs keeps a backward
        // clock step inside the window.
        if (Math.abs(lastAccessTime - CRMTime.getCurrentMillis()) < checkoutTimePeriod * 1000)
        {
            return true;
        }

        //Perform the RSET command
        return smtp.reset();
    }

    /**
     * Updates the time that the SMTP connection was last used.
     */
    private void updateLastAccessTime()
    {
        lastAccessTime = CRMTime.getCurrentMillis();
    }

    /**
     * Returns the last access time of the connection.
     */
    public long getLastAccessTime()
    {
        return lastAccessTime;
    }

    /**
     * Releases the connection.
     */
    @Override
    public void releaseConnection(Throwable e)
    {
        // The SMTP session is closed before the base class handles the release.
        close();
        super.releaseConnection(e);
    }
}
