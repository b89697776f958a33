package com.solritra.smpp.protocol.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * An SMS alphabet: its SMPP data_coding value and the character set that turns text into the
 * bytes of a short message and back.
 */
public class AlphabetEncoding
{
    private final int dataCoding;
    private Charset charset;

    public AlphabetEncoding(int dataCoding, String charset) throws UnsupportedEncodingException
    {
        this.dataCoding = dataCoding;
        setCharset(charset);
    }

    /**
     * @throws UnsupportedEncodingException when the JVM has no such character set
     */
    public void setCharset(String charset) throws UnsupportedEncodingException
    {
        try {
            this.charset = Charset.forName(charset);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(charset);
        }
    }

    public String getCharset()
    {
        return charset.name();
    }

    public int getDataCoding()
    {
        return dataCoding;
    }

    /**
     * Bits per character.
     */
    public int getEncodingLength()
    {
        return 8;
    }

    public byte[] encodeString(String text)
    {
        return text == null ? new byte[0] : text.getBytes(charset);
    }

    public String decodeString(byte[] bytes)
    {
        return bytes == null ? "" : new String(bytes, charset);
    }
}
