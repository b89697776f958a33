package com.solritra.common.net.connection;

import com.solritra.common.lib.CRMObject;
import com.solritra.common.logging.CRMError;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class is used to represent a host and a port on which to connect.
 */
public class HostPort extends CRMObject implements Serializable {

    private String host = null;
    private InetAddress inetAddr = null;
    private int port;
    protected int maxConnections;
    /**
     * toString omits the limit suffix when the limit equals this default.
     */
    public static final int maxConnectionsDefault = 1;
    private SocketBuilder socketBuilder;

    public void setSocketBuilder(SocketBuilder sb) {
        socketBuilder = sb;
    }

    public SocketBuilder getSocketBuilder() {
        return socketBuilder;
    }

    // Returns if this pool is across a firewall
    public boolean isAcrossFirewall() {
        return false;
    }

    /**
     * Create a host/port pair. You can specify the "host" as a domain name, or numeric IP address.
     */
    public HostPort(String host, int port, int maxConnections) {
        this.host = host;
        this.port = port;
        this.maxConnections = maxConnections;
    }

    public HostPort(String host, int port) {
        this(host, port, maxConnectionsDefault);
    }

    /**
     * Makes an entry for a port on the same machine. Uses a cache of the localhost InetAddress so that we don't have to do a DNS lookup every time.
     */
    private static InetAddress localHost = null;

    /**
     * Reuses the local address resolved once at class load, so connecting needs no DNS lookup. If
     * that resolution failed, the cache is null and getInetAddress resolves "localhost" instead.
     */
    public HostPort(int port, int maxConnections) {
        this("localhost", port, maxConnections);
        inetAddr = localHost;
    }

    public HostPort(int port) {
        this(port, maxConnectionsDefault);
    }

    static {
        try {
            // Runs once per class load. A failure is escalated as critical and leaves localHost
            // null.
            localHost = InetAddress.getLocalHost();
        } catch (UnknownHostException ex) {
            new CRMError(3019, ex).escalateCritical();
        }
    }

    @Override
	public String toString() {
        // For example, "db1:5000" with the default limit, or "db1:5000-4" with a limit of 4.
        return host + ':' + port + (maxConnections != maxConnectionsDefault ? ("-" + maxConnections) : "");
    }

    public String getHost() {
        return host;
    }

    /**
     * The port is not cached, so only a host change has to drop the cached address.
     */
    protected void setHost(String host) {
        this.host = host;
        inetAddr = null; // Clear cached address.
    }

    public int getPort() {
        return port;
    }

    protected void setPort(int port) {
        this.port = port;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConn) {
        maxConnections = maxConn;
    }

    /**
     * Get the InetAddress associated with this host. This reduces DNS lookup calls.
     */
    public InetAddress getInetAddress() throws UnknownHostException {
        // Only a successful lookup is cached. A failed lookup throws and leaves the cache empty,
        // so the next call tries again.
        if (inetAddr == null) {
            inetAddr = InetAddress.getByName(host);
        }
        return inetAddr;
    }

    /**
     * Open a socket to this host and port.
     */
    public Socket connect() throws IOException {
        Socket s = new Socket(this.getInetAddress(), this.getPort());
        // Linger is on with a 5 second timeout, so close blocks for up to 5 seconds while unsent
        // data drains.
        s.setSoLinger(true, 5);
        return s;
    }

    /**
     * Return true if the specified HostPort is the same as this instance.
     */
    public boolean equals(HostPort hp) {
        // Compares host strings as given, not resolved addresses, so "localhost" and a numeric
        // address differ. maxConnections is ignored.
        return this.getHost().equals(hp.getHost()) && (this.getPort() == hp.getPort());
    }
}
