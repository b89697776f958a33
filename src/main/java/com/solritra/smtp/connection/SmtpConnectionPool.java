package com.solritra.smtp.connection;

import com.solritra.common.logging.CRMError;
import com.solritra.common.net.connection.HostPort;
import com.solritra.common.net.connection.SimpleConnectionPool;
import com.solritra.common.net.connection.SocketConnection;

/**
 * A simple connection pool for SMTP connections.
 */
public class SmtpConnectionPool extends SimpleConnectionPool
{
    /**
     * Constructor that is given the connection manager and a resource pool.
     */
    public SmtpConnectionPool(SmtpConnectionManager manager, HostPort location)
    {
        super(manager, location);
    }

    /**
     * Adds a SocketConnection to the connection pool by creating an SmtpConnection.
     *
     * @param sconn a connection to the remote SMTP server.
     * @return true if the connection pool has added the connection; false otherwise.
     */
    @Override
    public boolean addConnection(SocketConnection sconn, boolean encrypted)
    {
        SmtpConnection conn = new SmtpConnection(sconn);

        //This is used to determine whether we should close the socket
        //on the way out.  Default is true.
        boolean shouldClose = true;
        try
        {
            // On failure the session is closed once here, and shouldClose is cleared so the
            // finally block does not close it again. The finally block only acts when connect
            // throws.
            if (conn.connect(encrypted) != 0)
            {
                String errorMsg = conn.getLastError();

                conn.close();
                shouldClose = false;

                // The failure is escalated as error 1010 carrying the sender's last error text,
                // and the method returns false.
                CRMError error = new CRMError(1010, new Exception(errorMsg));
                error.escalate();
            }
            else
            {
                // Cleared before the hand-over, so an exception from the base add does not close a
                // connection the pool may already hold.
                shouldClose = false;
                super.addConnection(conn, encrypted);
                return true;
            }
        }
        finally
        {
            if (shouldClose)
            {
                conn.close();
            }
        }
        return false;
    }
}
