/*
 * Maps the interface_version byte to one of two shared instances; the constructor is private, so
 * versions can be compared by identity, and getVersion rejects any other byte with a runtime
 * exception.
 */
package com.solritra.smpp.protocol.version;

import com.solritra.smpp.protocol.SMPPRuntimeException;

/**
 * An SMPP interface version: 0x33 (3.3) or 0x34 (3.4).
 */
public final class SMPPVersion
{
    public static final SMPPVersion V33 = new SMPPVersion(0x33);
    public static final SMPPVersion V34 = new SMPPVersion(0x34);

    private final int version;

    private SMPPVersion(int version)
    {
        this.version = version;
    }

    /**
     * @throws SMPPRuntimeException for any other value
     */
    public static SMPPVersion getVersion(int version)
    {
        if (version == 0x33)
            return V33;
        if (version == 0x34)
            return V34;
        throw new SMPPRuntimeException("Unsupported SMPP version 0x" + Integer.toHexString(version));
    }

    public int getVersionID()
    {
        return version;
    }

    public String toString()
    {
        // The high nibble is the major number and the low nibble the minor: 0x34 gives 3 and 4,
        // printed as SMPP 3.4.
        return "SMPP " + (version >> 4) + "." + (version & 0x0F);
    }
}
