package com.solritra.common.logging;

/**
 * The plain log: one line to standard output.
 */
public final class Log
{
    public static void println(String line)
    {
        System.out.println(line);
    }
}
