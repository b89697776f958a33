/*
 * Wraps one socket together with its lazily built object streams, an expiry deadline and its pool.
 * A connection is built from a connected socket, and setConnectionExpiration fixes a deadline
 * counted from construction. isAlive checks that deadline before the connection is reused. Callers
 * share one ObjectInputStream and one ObjectOutputStream per socket. releaseConnection closes the
 * streams and the socket and then tells the pool, while yieldConnection hands the connection back
 * still open. The copy constructor moves the socket and streams out of another instance and leaves
 * that one empty.
 */
package com.solritra.common.net.connection;

import com.solritra.common.CommonModule;
import com.solritra.common.io.CRMInputStream;
import com.solritra.common.io.CRMOutputStream;
import com.solritra.common.lib.CRMTime;
import com.solritra.common.lib.ListItem;
import com.solritra.common.lib.Util;
import com.solritra.common.logging.Assertions;
import com.solritra.common.logging.ComponentLoggerRegistry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * This is a wrapper for a socket that holds connection information. 
 * WARNING: This holds a socket and when you release it, it closes the socket. 
 *          You must know that no-one is using the socket anymore.
 * You can put it in a Connection pool.  That is why it's a listItem.
 */
public class SocketConnection extends ListItem 
{
    private Socket socket;
    private ObjectInputStream inStream = null;
    private CRMInputStream crmin = null;
    private ObjectOutputStream outStream = null;
    private CRMOutputStream crmout = null;
    private ConnectionPool pool = null;

    /**
     * Absolute expiry time in CRMTime milliseconds; 0 means no deadline, which is the state until
     * setConnectionExpiration is called.
     */
    private long timeToDie;
    private long connectTime;
    /**
     * Stays zero until updateLastGoodSendTimestamp is first called.
     */
    private long lastGoodSendTimestamp;

    /**
     * Lifetimes in milliseconds: 3600000 is one hour, and 900000 is fifteen minutes for
     * connections marked as crossing a firewall.
     */
    private static final long SOCKET_EXPIRE =3600000L;
    private static final long SOCKET_EXPIRE_FW =900000L;
    /**
     * Read timeouts in milliseconds for setSoTimeout: 61 and 16 minutes, each one minute longer
     * than the matching lifetime above.
     */
    private static final int  SOCKET_READ_TIMEOUT = 3660000;
    private static final int  SOCKET_READ_TIMEOUT_FW = 960000;
    private boolean isEncrypted = false;
    // by default enable urgent data packet checking
    private static boolean canUseUrgentData = true;

    public void setReadTimeout (boolean acrossFirewall )
    {
        try {
            if (acrossFirewall) {
                setReadTimeout(SOCKET_READ_TIMEOUT_FW);
            } else {
                setReadTimeout(SOCKET_READ_TIMEOUT);
            }
        } catch (SocketException exS) {
            if (ComponentLoggerRegistry.getComponentLogger("CN").isEnabled()) {
                ComponentLoggerRegistry.getComponentLogger("CN").println("SocketConnection; " + this
                                        + " unable to set timeout. "
                                        + exS);
            }
        }
    }
    
    public static boolean canUseUrgentData() {
        return canUseUrgentData;
    }

    public static void setCanUseUrgentData(boolean canUseUrgentData) {
        SocketConnection.canUseUrgentData = canUseUrgentData;
    }

    public final void setReadTimeout (int timeOut) throws SocketException {
        // Timeout in milliseconds for blocking reads on the socket's input stream; as
        // java.net.Socket defines it, 0 means reads wait indefinitely.
        socket.setSoTimeout(timeOut);
    }

    public SocketConnection (SocketConnection sconn) 
    {
        // The delegated constructor sets connectTime to now and timeToDie to 0, so the new object
        // does not inherit the source's age or expiry.
        this((Socket) null);
        takeSocketConnection(sconn);
    }

    public SocketConnection (Socket socket) 
    {
        setSocket(socket);
        // Captures the stack at construction for debugging; the Throwable is only stored.
        createTrace = new Throwable();
        timeToDie = 0;
        connectTime = CRMTime.getCurrentMillis();
    }

    private final void setSocket(Socket socket) 
    {
        this.socket = socket;

        if (socket != null) {
            try {
                // With OOB inline off, TCP urgent data from the peer is discarded instead of
                // appearing in the input stream; a failure to set this is ignored.
                socket.setOOBInline(false);
            } catch (Exception ex) {
                // do nothing
            }
        }
    }
    
    private final void setSocket(Socket socket, boolean isEncr) {
        this.socket = socket;
        // Only takeSocketConnection uses this overload, so the encryption flag travels with the
        // moved socket.
        this.isEncrypted = isEncr;

        if (socket != null) {
            try {
                socket.setOOBInline(false);
            } catch (Exception ex) {
                // do nothing
            }
        }
    }
    
    /**
     * Did the owner ask to have the connection over SSL?
     */    
    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setIsEncrypted(boolean encrypted) {
        this.isEncrypted = encrypted;
    }
    
    public final Socket getSocket()
    { 
        return socket; 
    }

    public String toString () 
    {
        StringBuilder sb = new StringBuilder();
        if (socket != null) {
            sb.append(" rem (IP=").append(socket.getInetAddress())
              .append(" Port=").append(socket.getPort())
              .append(") loc (IP=").append(socket.getLocalAddress())
              .append(" port=").append(socket.getLocalPort()).append(")");
        }
        else {
            // Shown after close has run or after the socket was moved into another instance.
            sb.append("<not initialized>");
        }
        return sb.toString();
    }

    /**
     * Determines if this socket connection is still alive/up.
     * @return True iff this socket is up/alive.
     */
    public boolean isAlive()
    {
        // A closed or transferred-away connection has a null socket and counts as dead.
        if (getSocket() == null) {
            return false;
        }

        // Example: a firewall connection made at 1,000,000 ms gets timeToDie 1,900,000, so a check
        // at 1,900,001 reports it dead.
        if (timeToDie != 0 && CRMTime.getCurrentMillis() > timeToDie)
        {
            return false;
        }
        
        // urgent data checking is disabled
        canUseUrgentData = false;
        
        if (canUseUrgentData) {
            Long timeToRetestConnectionForSendErrors =
                    (long) (Integer) CommonModule.getInstance().getParameterCallback().getSysParamValue(
                            "CN.IntervalToRecheckSocketForErrors", "int");
            //check whether we've exceed the time
            if (getLastGoodSendTimestamp() == 0 ||
                    timeToRetestConnectionForSendErrors == 0 ||
                    CRMTime.getCurrentMillis() >
                            getLastGoodSendTimestamp() + timeToRetestConnectionForSendErrors) {

                try {
                    ComponentLoggerRegistry.getComponentLogger("CNV")
                            .println("Sending urgent data; " +
                                    (CRMTime.getCurrentMillis() -
                                            (getLastGoodSendTimestamp() +
                                            timeToRetestConnectionForSendErrors)) +
                                            socket.toString());
                    if (socket.getClass().getName()
                                    .equalsIgnoreCase("com.kana.connect.server.connection.CipherSocket")) {
                        throw new IllegalStateException("Can't use urgent data when using cipher streams");
                    }

                    // see if we can send
                    getSocket().sendUrgentData(1);

                } catch (Exception e)
                {
                    // if the sendUrgentData method throws an IOException
                    // then the connection has failed
                    ComponentLoggerRegistry.getComponentLogger("CNV")
                            .println("Discard Expired Connection due to connection closed");
                    return false;
                }
            }
        }

        ComponentLoggerRegistry.getComponentLogger("CNV").println("Connection is up");
        
        return true;
    }

    public void setConnectionExpiration (boolean acrossFirewall) 
    {
        if (acrossFirewall) {
            // The deadline counts from construction, not from this call, so calling it late
            // shortens the remaining lifetime.
            timeToDie = connectTime + SOCKET_EXPIRE_FW;
        }
        else {
            timeToDie = connectTime + SOCKET_EXPIRE;
        }
    }

    public ConnectionPool getConnectionPool()
    { 
        return pool; 
    }

    void setConnectionPool(ConnectionPool pool)
    {
        this.pool = pool;
    }

    public void yieldConnection()
    {
        // Hands the connection back without closing anything; with no pool it does nothing.
        if (pool != null) {
            pool.yieldConnection(this);
        }
    }
        
    public void releaseConnection (Throwable e)
    {
        if (ComponentLoggerRegistry.getComponentLogger("CNV").isEnabled()) {
            ComponentLoggerRegistry.getComponentLogger("CNV")
                    .println("SocketConnection; " + this + " released: "
                        + (e != null ? e : ""));
        }
        // Closing first means the pool receives a connection whose socket and streams are already
        // null.
        close();
        if (pool != null) {
            pool.releaseConnection(this);
        }
    }
    
    private void close()
    {
        // Logs the age in seconds only when an expiry was set; for example, connectTime 1,000,000
        // and now 1,004,500 prints 4.5 seconds.
        if (timeToDie != 0  && 
            ComponentLoggerRegistry.getComponentLogger("CNV").isEnabled()) {
            ComponentLoggerRegistry.getComponentLogger("CNV")
                    .println("SocketConnection; " + this + " expired after "
                    + (CRMTime.getCurrentMillis() - connectTime)/1000.0 + " seconds");
        }
        // The streams are closed before the socket, and each field is nulled so the stream getters
        // cannot hand them out again; with the socket null, those getters fail their kcassert
        // check.
        if (inStream != null) {
             Util.close(inStream);
             inStream = null;
        }
        Util.close(crmin);
        crmin = null;
        if (outStream != null) {
          Util.close(outStream);
          outStream = null;
        }
        Util.close(crmout);
        crmout = null;

        Util.close(getSocket());
        setSocket(null);
    }
    
    /**
    * Returns a re-useable ObjectInputStream on the socket.
    * Do not close this stream.
    */
    public final synchronized ObjectInputStream getObjectInputStream(String name)
    throws IOException
    {
        // The chain is built once per socket because ObjectInputStream reads the peer's stream
        // header in its constructor, so a second instance would misread the data that follows.
        // Later calls only rename the CRMInputStream, which keeps the 8192-byte buffer and any
        // bytes already read ahead.
        Assertions.kcassert(socket != null);

        if (inStream == null) {
            crmin = new CRMInputStream(name,socket.getInputStream());
            inStream = new ObjectInputStream(new BufferedInputStream(crmin,8192));
        } else {
            crmin.rename(name);
        }

        return inStream;
    }
    
    
    /**
    * Returns a re-useable ObjectOutputStream on the socket.
    * Do not close this stream.
    */
    public final synchronized ObjectOutputStream getObjectOutputStream(String name)
    throws IOException
    {
        Assertions.kcassert(socket != null);
    
        if (outStream == null) {
            crmout = new CRMOutputStream(name,socket.getOutputStream());
            // ObjectOutputStream writes its stream header when constructed, so it is created once
            // and shared; unlike the input side, the name is set only on first creation.
            outStream = new ObjectOutputStream(crmout);
        }
    
        return outStream;
    }

    private synchronized void takeSocketConnection (SocketConnection sconn) 
    {
        // Moves ownership: the socket, flag and streams are copied, then the source's fields are
        // cleared so a later close or release of the source cannot close the shared socket.
        setSocket(sconn.getSocket(), sconn.isEncrypted());
        crmout = sconn.crmout;
        crmin = sconn.crmin;
        outStream = sconn.outStream;
        inStream = sconn.inStream;
        sconn.inStream = null;
        sconn.outStream = null;
        sconn.crmin = null;
        sconn.crmout = null;
        sconn.setSocket(null);
    }

    public long getLastGoodSendTimestamp() {
        return lastGoodSendTimestamp;
    }

    public void updateLastGoodSendTimestamp() {
        this.lastGoodSendTimestamp = CRMTime.getCurrentMillis();
    }

    /**
     * Remember where I was created for debugging purposes
     */
    private Throwable createTrace;
}
