package com.solritra.common.net.connection;

import com.solritra.common.logging.Assertions;
import com.solritra.common.logging.ComponentLoggerRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This is a pool of one or more connections to a single target.
 */
public abstract class SimpleConnectionPool extends ConcurrentLinkedQueue<SocketConnection> implements
        ConnectionPool, ConnectionNotifiable {
    /**
     * Counts every connection this pool owns, whether idle or checked out. addConnection raises it
     * and releaseConnection lowers it. size() counts only the idle ones.
     */
    private int connsCur = 0;

    private HostPort location;

    boolean shutdownInProgress = false;

    private SimpleConnectionManager manager;

    /**
     * Create a pool of connections all conencting to the same host/port.
     */
    public SimpleConnectionPool(SimpleConnectionManager manager, HostPort location) {
        this.manager = manager;
        this.location = location;
        // The location must already have a SocketBuilder. Sockets the builder creates then arrive
        // through addConnection.
        location.getSocketBuilder().setNotificationTarget(this);
    }

    /**
     * Return a string representation of this object.
     */
    @Override
    public String toString() {
        return "Pool: target=" + getTarget() + " connCount=" + getConnectionCount();
    }

    public SimpleConnectionManager getManager() {
        return manager;
    }

    /**
     * Return the number of connections made.
     */
    public int getConnectionCount() {
        return connsCur;
    }

    /**
     * Return the target used to create this pool.
     */
    public HostPort getTarget() {
        return location;
    }

    /**
     * Get a connection from this pool.
     */
    public SocketConnection fetchConnection(boolean requiresEncryption) {
        // Takes the first idle connection whose encryption state matches and leaves the rest
        // queued. Liveness is not checked here.
        for (Iterator<SocketConnection> iter = this.iterator(); iter.hasNext(); ) {
            SocketConnection conn = iter.next();
            if (requiresEncryption == conn.isEncrypted()) {
                iter.remove();
                if (ComponentLoggerRegistry.getComponentLogger("CNV").isEnabled()) {
                    ComponentLoggerRegistry.getComponentLogger("CNV").println("Fetched connection: " + conn.toString() + " from " + this.toString());
                }
                return conn;
            }
        }
        if (ComponentLoggerRegistry.getComponentLogger("CNV").isEnabled()) {
            ComponentLoggerRegistry.getComponentLogger("CNV").println("Fetched null connection from " + this.toString());
        }
        return null;
    }

    /**
     * Add a connection to this pool;
     */
    public boolean addConnection(SocketConnection conn, boolean encrypted) {
        // Dead idle connections are removed under the lock but released only after it is dropped.
        ArrayList toRelease = new ArrayList();
        synchronized (this) {
            for (Iterator<SocketConnection> iter = this.iterator(); iter.hasNext();) {
                SocketConnection sc = iter.next();
                if (!sc.isAlive()) {
                    toRelease.add(sc);
                    iter.remove();
                }
            }
            // A connection belongs to at most one pool, so it must arrive unowned.
            Assertions.kcassert(conn.getConnectionPool() == null);
            conn.setConnectionPool(this);    // Remember who we belong to
            ++connsCur;
            Assertions.kcassert(conn.isEncrypted() == encrypted);
            if (ComponentLoggerRegistry.getComponentLogger("CNV").isEnabled()) {
                ComponentLoggerRegistry.getComponentLogger("CNV").println("Adding " + (encrypted ? "encrypted" : "") + " connection: " + conn.toString() + " to " + this.toString());
            }
        }
        // Called outside the pool lock because yieldConnection takes the manager lock first and
        // this one second.
        yieldConnection(conn);
        releaseConnectionList(toRelease);
        return true;
    }

    /**
     * At or over the limit this returns true without building anything. Below it, the builder's
     * result is returned, and the new connection comes back through addConnection.
     */
    public boolean establishConnection(boolean encrypted) {
        int s = getConnectionCount();
        int max = getTarget().getMaxConnections();
        if (s >= max) {
            // The count includes checked-out connections, so for example 3 idle plus 2 in use with
            // a limit of 4 reaches this branch.
            if (s > max) {
                if (ComponentLoggerRegistry.getComponentLogger("CNV").isEnabled()) {
                    ComponentLoggerRegistry.getComponentLogger("CNV").println("Warning: " + this.toString() + " connCount = " + Integer.toString(s) + ",  actual size = " + Integer.toString(size()) + " > max = " + Integer.toString(max));
                }
            } else {
                if (ComponentLoggerRegistry.getComponentLogger("CNV").isEnabled()) {
                    ComponentLoggerRegistry.getComponentLogger("CNV").println(this.toString() + " is full," + " connCount = " + Integer.toString(s) + ", actual size = " + Integer.toString(size()));
                }
            }
            return true;
        } else
            return location.getSocketBuilder().createSocket(encrypted);
    }

    /**
     * Give a connection back to the pool.
     */
    //******************************************************************************************
    public final void yieldConnection(SocketConnection conn) {
        Assertions.kcassert(conn.getConnectionPool() == this);
        // Lock order is manager then pool, the same as in releaseConnection.
        synchronized (manager) { // So that a connectionAvailable can  wait for this connection to be back in the pool.
            synchronized (this) {
                // After shutdown, a returned connection is released instead of being queued again.
                if (shutdownInProgress)
                    conn.releaseConnection(new Exception("shutdown"));
                else {
                    if (ComponentLoggerRegistry.getComponentLogger("CNV").isEnabled()) {
                        ComponentLoggerRegistry.getComponentLogger("CNV").println("Yielding connection: " + conn.toString() + " to " + this.toString());
                    }
                    this.offer(conn);
                    // Wakes one thread waiting in the manager's fetchConnection once the
                    // connection is already queued.
                    manager.connectionAvailable(this, conn);
                    int s = size();
                    int max = getTarget().getMaxConnections();
                    if (s > max)
                        if (ComponentLoggerRegistry.getComponentLogger("CNV").isEnabled()) {
                            ComponentLoggerRegistry.getComponentLogger("CNV").println("yield - Warning: " + this.toString() + ", calc size = " + Integer.toString(s) + " > max = " + Integer.toString(max));
                        }
                }
            }
        }
    }

    /**
     * Release a bad connection.  The connection cannot be in any pool.
     */
    //******************************************************************************************
    public void releaseConnection(SocketConnection conn) {
        Assertions.kcassert(conn.getConnectionPool() == this);
        // Clearing the owner lets the connection pass addConnection's assertion if it is added
        // again.
        conn.setConnectionPool(null);
        synchronized (manager) {
            synchronized (this) {
                // Only the owned count drops. The connection is expected to be out of the queue
                // already.
                connsCur--;
            }
            manager.connectionUnavailable(this, conn);
        }
    }

    //******************************************************************************************
    public void shutdown() {
        ArrayList toRelease = new ArrayList(size());
        // Get out of everything
        synchronized (this) {
            // Set under the lock so that a concurrent yield sees it and releases the connection
            // instead of queuing it.
            shutdownInProgress = true; // stop anybody from adding more connections
            location.getSocketBuilder().clearNotificationTarget(this); // don't accept new connections
            while (!isEmpty()) toRelease.add(poll()); // get them out of the pool, so no one else can fetch them
        }
        // Released outside the lock, as in addConnection.
        releaseConnectionList(toRelease);
    }

    /**
     * True if shutdown is in progress.
     *
     * @return boolean
     */

    //******************************************************************************************
    public boolean isShutdownInProgress() {
        return shutdownInProgress;
    }

    /**
     * Release all connections.
     */
    //******************************************************************************************
    public void releaseAllConnections() {
        // Unlike shutdown, this leaves the pool open, so later yields and new connections are
        // still queued.
        ArrayList toRelease = new ArrayList(size());
        // Get out of everything
        synchronized (this) {
            while (!isEmpty()) toRelease.add(poll()); // get them out of the pool, so no one else can fetch them
        }
        releaseConnectionList(toRelease);
    }

    //******************************************************************************************
    private void releaseConnectionList(List connectionList) {
        // Empties the list as it goes. Each connection is released with a null cause.
        while (!connectionList.isEmpty()) {
            SocketConnection conn = (SocketConnection) connectionList.remove(0);
            conn.releaseConnection(null);
        }
    }

}   // SimpleConnectionPool
