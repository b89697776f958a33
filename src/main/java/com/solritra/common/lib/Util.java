package com.solritra.common.lib;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small helpers shared by all packages.
 */
public final class Util
{
    public static final String newLine = System.lineSeparator();

    /**
     * The throwable's stack trace as text; a null throwable gives an empty string.
     */
    public static String getStackTrace(Throwable t)
    {
        if (t == null)
            return "";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Sleeps, returning early when the thread is interrupted so that its loop can check why.
     */
    public static void sleepMs(int ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Closes a stream or socket, ignoring null and any error on closing.
     */
    public static void close(Closeable closeable)
    {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception ignore) {
        }
    }
}
