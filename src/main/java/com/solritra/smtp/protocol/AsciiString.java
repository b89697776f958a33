/*
 * Collects a line's bytes through append, then toString maps each byte to one char via ISO-8859-1;
 * clear only rewinds the length and keeps the array for reuse.
 */
package com.solritra.smtp.protocol;

import java.nio.charset.StandardCharsets;

/**
 * A growing buffer of single-byte characters, for reading protocol lines.
 */
public final class AsciiString
{
    private byte[] bytes;
    private int length = 0;

    public AsciiString(int capacity)
    {
        bytes = new byte[Math.max(capacity, 16)];
    }

    public void append(byte b)
    {
        // When full, the array doubles: the 16-byte minimum becomes 32 on the seventeenth append.
        if (length == bytes.length) {
            byte[] larger = new byte[bytes.length * 2];
            System.arraycopy(bytes, 0, larger, 0, length);
            bytes = larger;
        }
        bytes[length++] = b;
    }

    public void clear()
    {
        length = 0;
    }

    public int length()
    {
        return length;
    }

    public String toString()
    {
        return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
    }
}
