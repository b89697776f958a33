package com.solritra.common.net.connection;

/**
 * Hands each created connection to the registered notification target rather than returning it.
 */
public interface SocketBuilder {
    // Sets the target for notification.
    void setNotificationTarget(ConnectionNotifiable target);

    // Removes the specified target
    void clearNotificationTarget(ConnectionNotifiable target);

    // Create a socket and notify the target of the connection when done
    boolean createSocket(boolean encrypted);

    // Indicate that no more connections should be made
    void shutdown();

    // Get the port for the connection
    int getPort();
}
