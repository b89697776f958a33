package com.solritra.smpp.protocol.util;

import com.solritra.smpp.protocol.SMPPRuntimeException;

/**
 * Thrown when a {#link java.util.Properties} object does not have the requested property.
 */
public class PropertyNotFoundException extends SMPPRuntimeException
{
    /** For serialization. */
    static final long serialVersionUID = -3513175897407921550L;

    /**
     * Starts empty, so the no-argument constructor leaves getProperty returning an empty string
     * rather than null.
     */
    private String property = "";

    public PropertyNotFoundException() {
    }

    public PropertyNotFoundException(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }
}
