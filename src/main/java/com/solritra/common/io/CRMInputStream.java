package com.solritra.common.io;

import com.solritra.common.dump.Dump;
import com.solritra.common.logging.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * An InputStream that is able to track open/closed/leaked streams
 * 
 * <p>
 * 
 * Use this class when its safe to call {@link #close()}() in the finalize() of
 * the class containing this. For example, in cases where ownership of the input
 * stream is not transferred and it is safe to assume no other object has a
 * handle to this.
 * <p>
 * 
 * The {@link #release()} method may be called explicitly to release the IO stream
 * without first calling {@link #close()}().
 */
public final class CRMInputStream extends InputStream {
    
    private InputStream         in;
    private Throwable           createTrace;
    private String              name;
    
    private static IOMonitor ioMonitor = new IOMonitor ("Input streams");
    public static Dump getStreamDump() {
        return ioMonitor.getDump();
    }

    public static String getReportAll (){
        return ioMonitor.getReport();
    }
    
    private IOStreamStats stats;
    
    public CRMInputStream (String name, Socket socket) throws IOException {

        this (name, socket.getInputStream());
    }
    
    public CRMInputStream (String name, InputStream is) {
        in    = is; 
        // Stats are keyed by this suffixed name, so every stream created with the same name shares
        // one IOStreamStats entry and its counts.
        this.name = name + " in"; // be sure to differentiate in/out pairs for the same object
        stats = ioMonitor.getStats (this.name);
        stats.created();
        // The stack captured here is handed to the leak check in finalize() so it can show where
        // an unclosed stream was created.
        createTrace = new Throwable ();
    }
    
    public void finalize () throws Throwable {
        // The wrapped stream is non-null here only if neither close() nor release() ran, so this
        // check is how a leaked stream gets reported.
        Assertions.assertResourceNull (stats.getName(), in, createTrace);
        close ();
        super.finalize();
    }
    
    /**
     * Nulling in makes close() and release() idempotent; destroyed() is counted at most once per
     * stream, whichever of the two runs first.
     */
    public void close () throws IOException {
        if (in != null) {
            in.close();
            in = null;
            stats.destroyed();            
        }
    }
    
    /**
     * Drops the reference without closing the wrapped stream, which stays open for any other
     * holder.
     */
    public void release () throws IOException {
        if (in != null) {
            in = null;
            stats.destroyed();            
        }
    }
    
    public synchronized int read () throws IOException {
        // After close() or release() the reads report end of stream instead of throwing.
        if (in == null)
            return -1;
        int b = in.read ();
        // End of stream is not counted; a zero-length read adds 0.
        if (b != -1)
            stats.addBytesRead(1);
        return b;
    }
    
    public synchronized int read (byte b[]) throws IOException {
        if (in == null)
            return -1;
        int cb = in.read (b);
        if (cb != -1)
            stats.addBytesRead(cb);
        return cb;
    }

    public synchronized int read (byte b[], int off, int len)
    throws IOException {
        if (in == null)
            return -1;
        int cb = in.read (b, off, len);
        if (cb != -1)
            stats.addBytesRead(cb);
        return cb;
    }
    
    public long skip (long n) throws IOException {
        // Unlike read(), skip() and available() throw once the stream is closed or released.
        if (in == null)
            throw new IOException ("NULL INPUT STREAM UNEXPECTED");
        return in.skip (n);
    }
    
    public int available () throws IOException {
        if (in == null)
            throw new IOException ("NULL INPUT STREAM UNEXPECTED");
        return in.available ();
    }
    
    public synchronized void mark (int readlimit) {
        in.mark (readlimit);
    }
    
    public synchronized void reset () throws IOException {
        in.reset ();
    }
    
    public boolean markSupported () {
        return in.markSupported ();
    }
    
    /**
     * Moves this stream's open count from its current entry to the new name's entry; toString()
     * still returns the name given to the constructor. A closed or released stream has no open
     * count to move.
     */
    public synchronized void rename (String name) {
        if (in == null)
            return;
        stats.destroyed();
        this.stats = ioMonitor.getStats(name+" in");
        stats.created();
    }
    
    public String toString (){
        return this.name;
    }    
}
