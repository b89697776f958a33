package com.solritra.common.net.connection;

import com.solritra.common.lib.CRMObject;
import com.solritra.common.logging.ComponentLoggerRegistry;

import java.io.IOException;
import java.net.Socket;

/**
 * Called from the Connections Pool, this creates sockets to a single host:port.
 * It returns a socket to the connection pool which will hold it for reuse.
 */
public class SocketConnector extends CRMObject implements SocketBuilder {
    ConnectionNotifiable connectionOwner;
    HostPort to;
    int connFailuresWarning=100;

    
    public SocketConnector (HostPort to) {
        this(to, null);
    }

    public SocketConnector (HostPort to, ConnectionNotifiable owner) {
        this.to = to;
        connectionOwner = owner;
    }

    public void setNotificationTarget(ConnectionNotifiable owner) {
        this.connectionOwner=owner;
    }

    public void clearNotificationTarget (ConnectionNotifiable owner) {} // noop here
    
    public String toString() {
        return "SocketConnector to " + this.to;
    }

    public int getPort() {return 0;}
    
    public boolean createSocket(boolean encrypted) {
        try {
            Socket s = to.connect();
            s.setKeepAlive(true);
            SocketConnection sconn = new SocketConnection(s);
            /**
            *  Set socket connection expiration timeout depending upon this
            *  host:port pair is used across firewall(s) or not
            */
            sconn.setConnectionExpiration(to.isAcrossFirewall());
            
            ComponentLoggerRegistry.getComponentLogger("CNV")
                    .println("SocketConnector; new socket to " + to);
            if (!connectionOwner.addConnection(sconn, encrypted)) {
                return false;
            }
        } catch (IOException ex) {
            ComponentLoggerRegistry.getComponentLogger("CN")
                    .println("SocketConnector; failed to " + to + " " + ex);
            return false;
      }
      return true;
    }
    public void shutdown() {}

}
