/*
 * Receives a newly opened socket to handle as a new connection.
 */
package com.solritra.common.net.connection;

import java.net.Socket;

public interface ServerSocketProcessor {

    void handleNewConnection(Socket newSock);
}
