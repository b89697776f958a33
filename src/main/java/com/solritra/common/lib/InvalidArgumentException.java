/*
 * Unchecked exception carrying only a message, thrown for invalid arguments such as an unknown
 * enumeration type.
 */
package com.solritra.common.lib;

public class InvalidArgumentException extends RuntimeException
{
    public InvalidArgumentException(String message)
    {
        super(message);
    }
}
