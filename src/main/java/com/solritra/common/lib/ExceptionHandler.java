/*
 * Callback that hands a Throwable to the implementor for handling.
 */
package com.solritra.common.lib;

public interface ExceptionHandler
{
    void handle(Throwable t);
}
