/*
 * Receives connections a socket builder creates, takes releases, and names their target.
 */
package com.solritra.common.net.connection;

public interface ConnectionNotifiable {

    public boolean addConnection(SocketConnection conn, boolean server);

    public void releaseConnection(SocketConnection conn);

    public HostPort getTarget();
}
