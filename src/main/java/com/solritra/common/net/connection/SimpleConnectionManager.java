package com.solritra.common.net.connection;

import com.solritra.common.lib.CRMObject;
import com.solritra.common.lib.CRMTime;
import com.solritra.common.logging.Assertions;
import com.solritra.common.logging.CRMError;
import com.solritra.common.logging.ComponentLoggerRegistry;

/**
 * This is a ConnectionManager implementation that keeps a set number of connections established to a single SimpleConnectionPool.
 */
public abstract class SimpleConnectionManager extends CRMObject {
    /**
     * Holds exactly one pool: addConnectionPool asserts none is set yet, and shutdownPool clears
     * it.
     */
    private SimpleConnectionPool pool = null;
    private int waitThreadCount = 0;        // Number of threads waiting for a connection.
    private boolean allowWarning = true;

    public SimpleConnectionManager() {
    }

    /**
     * Add a connection pool to this ConnectionManager to manage.
     */
    public synchronized void addConnectionPool(SimpleConnectionPool pool) {
        Assertions.kcassert(this.pool == null);
        this.pool = pool;
    }

    /**
     * Fetch a connection from the connection pools managed by this Manager. Try the next connection pool if the previous one returned a null connection.
     *
     * @param wait call returns only when the connection has been established (unless someone else creates a connection instead). Blocks the calling thread.
     */
    public synchronized SocketConnection fetchConnection(boolean wait, boolean requiresEncryption) {
        long fetchStarted = 0;
        // The loop ends with null once shutdownPool clears the pool. Its notifyAll wakes the
        // waiters so they see that.
        while (pool != null) {
            SocketConnection con;     // Get a connection from that pool
            con = pool.fetchConnection(requiresEncryption);
            // If the connection it expired Discard it and make a new one
            if (con != null && !con.isAlive()) {
                if (ComponentLoggerRegistry.getComponentLogger("CNV").isEnabled()) {
                    ComponentLoggerRegistry.getComponentLogger("CNV").println("SimpleConnectionManager: Discard Expired Connection " + con.toString());
                }
                con.releaseConnection(null);
                con = null;
            }
            // If one wasn't available
            if (con == null) {
                // Make a new one
                pool.establishConnection(requiresEncryption);
                // and get it
                con = pool.fetchConnection(requiresEncryption);

            }
            // If we got a connection, return it.  Otherwise, we will try again
            if (con != null) {
                allowWarning = true;
                return con;
            }
            // If we shouldn't wait for it, return null
            if (!wait) return null;
            waitThreadCount++;
            if (fetchStarted == 0) fetchStarted = CRMTime.getCurrentMillis();
            // Then wait for someone to do something
            try {
                // wait releases this monitor, so pools can call connectionAvailable while fetches
                // are waiting.
                this.wait(WAIT_TIMEOUT);   // use timeout, just in case no one returns after shutdown
            } catch (InterruptedException ex) {
                // An interrupt ends the fetch with no connection; the flag stays set.
                Thread.currentThread().interrupt();
                waitThreadCount--;
                return null;
            }
            // Write warning message and keep waiting
            String mesg = "ConnMangr; fetch waited " + (CRMTime.getCurrentMillis() - fetchStarted) / 1000.0 + " seconds for connection " + pool +
                    " waitThreadCount=" + waitThreadCount;
            // Alerts once after more than 10 minutes of total waiting. Later waits only log until
            // a fetch succeeds.
            if (allowWarning && (CRMTime.getCurrentMillis() - fetchStarted) > FETCH_ALERT_MILLIS) {
                allowWarning = false;
                new CRMError(1027, mesg).escalateWarning();
            } else
                ComponentLoggerRegistry.getComponentLogger("CN").println(mesg);
            waitThreadCount--;
            // Loop around to see if we can fetch a connection now
        }
        return null;
    }

    /**
     * Establish more connections if we can.
     */
    protected synchronized void establishMoreConnections(boolean encrypted) {
        if (pool == null) return;
        pool.establishConnection(encrypted);
    }

    /**
     * This method is called by the connection pools we manage when a connection becomes available.
     */
    public synchronized void connectionAvailable(ConnectionPool pool, SocketConnection conn) {
        // Since we've got a connection, notify any clients who are waiting for one. All of them
        // are woken, since one that waits for the other encryption state cannot take it.
        this.notifyAll();
    }

    /**
     * This method is called by the connection pools we manage when a connection becomes unavailable.
     */
    public synchronized void connectionUnavailable(ConnectionPool pool, SocketConnection conn) {
    }

    public synchronized void startupPool() {
        establishMoreConnections(false);
    }

    public synchronized void shutdownPool() {
        // Shut down pool
        ComponentLoggerRegistry.getComponentLogger("CN").println("ConnMangr; shutdown " + this.pool);
        pool.shutdown();
        pool = null;
        // Wakes every waiting fetch, so each one sees the null pool and returns null.
        notifyAll();
    }

    private final int WAIT_TIMEOUT = 10000;
    private final long FETCH_ALERT_MILLIS = 600000L; // Allow one alert for a fetch that takes more than 10 minutes
}
