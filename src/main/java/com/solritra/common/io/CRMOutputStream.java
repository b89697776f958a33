/*
 * Wraps an OutputStream and records its life in IOStreamStats taken from one static IOMonitor:
 * creation when built, destruction on the first close or release, and each byte count written.
 * Both close and release set out to null, so destruction is counted once, and any later write or
 * flush fails in checkOpen. finalize asserts that out is already null, passing the creation trace
 * so that an unclosed stream can be traced to where it was made.
 */
package com.solritra.common.io;

import com.solritra.common.dump.Dump;
import com.solritra.common.logging.Assertions;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that is able to track open/closed/leaked streams: the output twin of
 * {@link CRMInputStream}.
 */
public final class CRMOutputStream extends OutputStream {

    private OutputStream        out;
    private Throwable           createTrace;
    private String              name;

    private static IOMonitor ioMonitor = new IOMonitor ("Output streams");
    public static Dump getStreamDump() {
        return ioMonitor.getDump();
    }

    public static String getReportAll (){
        return ioMonitor.getReport();
    }

    private IOStreamStats stats;

    public CRMOutputStream (String name, OutputStream os) {
        out   = os;
        // The suffixed name is both the key the stats are fetched under and what toString returns.
        this.name = name + " out";
        stats = ioMonitor.getStats (this.name);
        stats.created();
        // Captures the constructing stack now for finalize's assertion.
        createTrace = new Throwable ();
    }

    public void finalize () throws Throwable {
        Assertions.assertResourceNull (stats.getName(), out, createTrace);
        close ();
        super.finalize();
    }

    public void close () throws IOException {
        if (out != null) {
            out.close();
            // Nulling out makes a second close do nothing, so destroyed is not counted twice.
            out = null;
            stats.destroyed();
        }
    }

    /**
     * Drops the reference without closing the wrapped stream.
     */
    public void release () throws IOException {
        if (out != null) {
            // Counts the stream as destroyed but leaves the wrapped stream open for whoever else
            // holds it.
            out = null;
            stats.destroyed();
        }
    }

    public synchronized void write (int b) throws IOException {
        checkOpen ();
        out.write (b);
        stats.addBytesWritten(1);
    }

    public synchronized void write (byte b[], int off, int len) throws IOException {
        checkOpen ();
        out.write (b, off, len);
        // Counted only after the write returns, so a write that throws adds nothing.
        stats.addBytesWritten(len);
    }

    public void flush () throws IOException {
        checkOpen ();
        out.flush ();
    }

    private void checkOpen () throws IOException {
        if (out == null)
            throw new IOException ("NULL OUTPUT STREAM UNEXPECTED");
    }

    public String toString (){
        return this.name;
    }
}
