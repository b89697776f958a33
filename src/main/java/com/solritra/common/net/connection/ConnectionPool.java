/*
 * Pool operations the connection managers call: take a connection matching an encryption state,
 * return or create one, and release everything or shut down.
 */
package com.solritra.common.net.connection;

public interface ConnectionPool {

    public SocketConnection fetchConnection(boolean requiresEncryption);

    public boolean addConnection(SocketConnection conn, boolean server);

    public void yieldConnection(SocketConnection conn);

    public boolean establishConnection(boolean encrypted);

    public void releaseConnection(SocketConnection conn);

    public void shutdown();

    public void releaseAllConnections();

    public boolean isShutdownInProgress();
}
