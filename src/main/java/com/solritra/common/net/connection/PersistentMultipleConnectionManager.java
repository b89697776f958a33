package com.solritra.common.net.connection;

import com.solritra.common.lib.CRMTime;
import com.solritra.common.lib.ErrorMonitor;
import com.solritra.common.logging.CRMError;
import com.solritra.common.logging.ComponentLoggerRegistry;

import java.util.ArrayList;

/**
 * This class processes a list of connection pools, given a limit on that number of connections in a pool to maintain.
 * <p>
 * The <code>establishMoreConnections</code> method iterates over the connection pools and asks each pool to establish a new connection.
 */
public class PersistentMultipleConnectionManager extends PersistentConnectionManager {

    /**
     * Round-robin queue of pools. fetchPool takes the head and yieldPool appends to the tail, so a
     * pool in use is absent from the list until it is yielded.
     */
    protected ArrayList vPools = new ArrayList();
    private int waitThreadCount = 0; // Number of threads waiting for a connection.
    private boolean allowWarning = true;
    private final long FETCH_ALERT_MILLIS = 600000L; // Allow one alert for a fetch that takes more than 10 minutes

    public PersistentMultipleConnectionManager() {
        super();
    }


    /**
     * Add a connection pool to this ConnectionManager.
     */
    @Override
	public void addConnectionPool(SimpleConnectionPool pool) {
        // Goes through yieldPool so that a thread blocked in fetchPool on an empty list wakes.
        yieldPool(pool);
        ComponentLoggerRegistry.getComponentLogger("CNV").println("MultiConnMangr: added " + pool);
    }

    /**
     * Fetch a connection from one of the connection pools managed by this Manager. Try the next connection pool if the previous one returned a null connection.
     *
     * @param wait call returns only when the connection has been established (unless someone else creates a connection instead). Blocks the calling thread.
     */
    @Override
	public SocketConnection fetchConnection(boolean wait, boolean encrypted) {
        // Stays zero until the first wait, so the reported time covers every pass of this call.
        long fetchStarted = 0;
        while (true) {
            SocketConnection con = null;
            // Get first pool in list
            ConnectionPool pool = null;
            try {
                try {
                    // Blocks until a pool is listed. The pool is held exclusively until the
                    // finally block yields it back.
                    pool = fetchPool();
                } catch (ConnManagerClosingException ex) {
                    return null;
                }

                // Get a connection from that pool
                con = pool.fetchConnection(encrypted);
                // If the connection it expired Discard it and make a new one
                if (con != null && !con.isAlive()) {
                    if (ComponentLoggerRegistry.getComponentLogger("CNV").isEnabled()) {
                        ComponentLoggerRegistry.getComponentLogger("CNV").println("PersistentMultipleConnectionManager: Discard Expired Connection " + con.toString());
                    }
                    // A dead connection is released and replaced. If no replacement can be made,
                    // continue restarts with the next pool, and the finally block still yields
                    // this one.
                    con.releaseConnection(null);
                    con = null;
                    if (!pool.establishConnection(encrypted)) {
                        continue;
                    }

                    con = pool.fetchConnection(encrypted);
                }
                // If one wasn't available
                if (con == null) {
                    // make a new one
                    if (pool.establishConnection(encrypted)) {
                        // and get it
                        con = pool.fetchConnection(encrypted);
                    }
                    // If we still can't make a connection.
                    if (con == null) {
                        // checking that we have not used up the pool with mismatch on
                        // encryption state.
                        con = pool.fetchConnection(!encrypted);
                        // A connection of the other encryption state is released to free a slot
                        // under the pool limit, so that one of the requested state can be
                        // established.
                        if (con != null) {
                            con.releaseConnection(null);
                        }
                        pool.establishConnection(encrypted);
                        // get the connection again.
                        con = pool.fetchConnection(encrypted);
                    }
                }
            } finally {
                // pool is null only when fetchPool gave none, so every pool that was taken goes
                // back on every exit path.
                if (pool != null) yieldPool(pool);
            }
            // If we got a connection, return it.  Otherwise, try again
            if (con != null) {
                // A success re-arms the one-time alert for long waits.
                allowWarning = true;
                return con;
            }
            // If we shouldn't wait for it, return null
            if (!wait) return null;
            String mesg;
            // Woken by connectionAvailable's notifyAll on this manager when a pool yields a
            // connection. The timeout makes the loop retry even if no notify comes.
            synchronized (this) {
                waitThreadCount++;
                if (fetchStarted == 0) fetchStarted = CRMTime.getCurrentMillis();
                // Then wait for someone to do something
                try {
                    this.wait(WAIT_TIMEOUT); // use timeout in case no one returns a connection
                } catch (InterruptedException ex) {
                    // An interrupt ends the fetch with no connection; the flag stays set.
                    Thread.currentThread().interrupt();
                    waitThreadCount--;
                    return null;
                }
                mesg = "MultiConnMangr; fetch waited " + (CRMTime.getCurrentMillis() - fetchStarted) / 1000.0 + " seconds for connection pool," + " waitThreadCount=" + waitThreadCount;
                waitThreadCount--;
            }
            // Alerts once after more than 10 minutes of total waiting. Later waits only log until
            // some fetch succeeds.
            if (allowWarning && (CRMTime.getCurrentMillis() - fetchStarted) > FETCH_ALERT_MILLIS) {
                allowWarning = false;
                new CRMError(1027, mesg).escalateWarning();
            } else {
                ComponentLoggerRegistry.getComponentLogger("CN").println(mesg);
                // Loop around to see if we can fetch a connection now
            }
        }
    }

    /***
     * This is the error monitor that will be informed about anything that happens
     * in the connection manager.
     */
    private ErrorMonitor errorMonitor = null;

    /***
     * This method is for adding the error monitor to this manager.
     */
    public void setErrorMonitor(ErrorMonitor errorMonitor) {
        this.errorMonitor = errorMonitor;
    }

    /**
     * Establish more connections if we can.
     */
    @Override
	protected void establishMoreConnections(boolean encrypted) {
        int failures = 0; // need to track failures to see if we have some kind of problem
        int vPoolsLen = 0;
        try {
            // vPools stays locked for the whole pass; fetchPool and yieldPool lock it reentrantly.
            // Each of the vPoolsLen steps moves the head to the tail, so each listed pool is tried
            // once.
            synchronized (vPools) {
                // establish as many connections as possible -- all pools
                vPoolsLen = vPools.size();
                for (int i = 0; i < vPoolsLen; i++) {
                    ConnectionPool pool = fetchPool();
                    ComponentLoggerRegistry.getComponentLogger("CNV").println("establish connection - pool:" + pool.toString());

                    if (pool.establishConnection(encrypted)) {
                        ComponentLoggerRegistry.getComponentLogger("CNV").println("establish connection successful - pool:" + pool.toString());
                        if (errorMonitor != null) errorMonitor.succeeded();
                    } else {
                        failures++;
                        ComponentLoggerRegistry.getComponentLogger("CNV").println("establish connection failed - pool:" + pool.toString());
                    }
                    yieldPool(pool);
                }
                // let someone know if we failed to establish any connections....and there
                // were no active connections.
                if (errorMonitor != null) {
                    // Reports failure only when every pool failed, and the vPoolsLen check keeps
                    // an empty list from counting as that. If connections still exist, only a
                    // warning is raised.
                    if (failures == vPoolsLen && vPoolsLen > 0) {
                        int conn = getActiveConnections();
                        if (conn <= 0)
                            errorMonitor.failed();
                        else
                            new CRMError(1027, "Unable to establish more connections").escalateWarning();
                    }
                }
            }
        } catch (ConnManagerClosingException ex) {
            errorMonitor.failed(ex.getMessage());
        }
    }

    /**
     * Return the number of active connections.
     */
    private int getActiveConnections() {
        // Counts only pools currently in the list. A pool held by a fetching thread is not
        // counted.
        int counter = 0; // number active connections
        synchronized (vPools) {
            for (int i = 0; i < vPools.size(); i++) {
                SimpleConnectionPool p = (SimpleConnectionPool) vPools.get(i);
                ComponentLoggerRegistry.getComponentLogger("CNV").println("CNMgr active connections: " + p.toString());
                counter += p.getConnectionCount();
            }
        }
        return counter;
    }

	/**
	 * Matches on host string and port. Only the first match is removed, and it is shut down after
	 * the lock is released.
	 */
	public void shutdownPool(HostPort target) {
        ConnectionPool pool = null;
        synchronized (vPools) {
            // Search this HostPort
            for (int i = 0; i < vPools.size(); i++) {
                SimpleConnectionPool p = (SimpleConnectionPool) vPools.get(i);
                if (p.getTarget().equals(target)) {
                    pool = (ConnectionPool) vPools.remove(i);
                    break;
                }
            }
        }
        // If found, shut it down
        if (pool != null) pool.shutdown();
    }

    /**
     * @param pool The pool to shutdown
     */
    private void shutdownPool(ConnectionPool pool) {
        // Remove from list
        synchronized (vPools) {
            int index;
            if ((index = vPools.indexOf(pool)) != -1)
                vPools.remove(index);
        }
        // Shut down pool
        ComponentLoggerRegistry.getComponentLogger("CNV").println("MultiConnMangr: shutdown pool" + pool);
        pool.shutdown();
    }

    /**
     * Shutdown all Connection pools associated with this ConnectionManager.
     */
    @Override
	public void shutdownPool() {
        ComponentLoggerRegistry.getComponentLogger("CNV").println("MultiConnMangr: shutdown all pools");
        // Removes one pool per lock hold and shuts it down outside the lock. Only pools in the
        // list at each check are reached.
        while (true) {
            ConnectionPool pool;
            synchronized (vPools) {
                if (vPools.size() == 0) return;
                pool = (ConnectionPool) vPools.remove(0);
            }
            pool.shutdown();
        }
    }

    @Override
	public void shutdownManager() {
        super.shutdownManager();
    }

    /**
     * release all connections
     */
	public void releaseAllConnections() {
        synchronized (vPools) {
            try {
                // Each step moves the head to the tail, so each listed pool is released once per
                // pass.
                for (int i = 0; i < vPools.size(); i++) {
                    ConnectionPool pool = fetchPool();
                    if (pool != null) {
                        pool.releaseAllConnections();
                        yieldPool(pool);
                    }
                }
            } catch (ConnManagerClosingException ex) {
                ComponentLoggerRegistry.getComponentLogger("CNV").println("MultiConnMangr: shutdown connection manager" + ex.getMessage());
            }
        }
    }

    protected void yieldPool(ConnectionPool pool) {
        synchronized (vPools) {
            vPools.add(pool);
            // Each yield adds exactly one pool, so waking a single fetchPool waiter is enough.
            vPools.notify();
        }
    }

    protected ConnectionPool fetchPool() throws ConnManagerClosingException {
        synchronized (vPools) {
            // Rechecks after every timeout and keeps waiting for a pool to be yielded, until the
            // manager shuts down or the thread is interrupted.
            while (vPools.size() == 0) {
                if (shuttingDown)
                    throw new ConnManagerClosingException("no pool is left");
                try {
                    vPools.wait(WAIT_TIMEOUT); // use timeout, just in case no one returns
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new ConnManagerClosingException("the fetch was interrupted");
                }
            }
            return (ConnectionPool) vPools.remove(0);
        }
    }

    public class ConnManagerClosingException extends Exception {
        String msg = "Connection Manager is shutting down " + this.getClass().getName();

        public ConnManagerClosingException(String errorMsg) {
            msg += " " + errorMsg;
        }

        @Override
		public String getMessage() {
            return msg;
        }
    }

    /**
     * Milliseconds. Each wait is bounded, so waiters recheck at least every 10 seconds.
     */
    public static final int WAIT_TIMEOUT = 10000;

}
