package com.solritra.smpp.protocol.util;

import java.io.UnsupportedEncodingException;

/**
 * A representation for UCS2 alphabet encoding (Unicode up to 64K).
 * The character set to use is taken from the ISO-10646-UCS-2
 * character set.  A complete description of UCS2 can be found at
 * http://en.wikipedia.org/wiki/UCS-2.
 */
public class UCS2Encoding extends AlphabetEncoding
{
    /**
     * The UCS2 encoding as known to SMPP.
     */
    private static final String ENCODING = "ISO-10646-UCS-2";
    /**
     * The SMPP data_coding value for UCS2, passed to the base class with the character set name.
     */
    public static final int DCS = 0x08;

    private static final String ENCODING_NAME = "ISO-10646-UCS-2";

    /**
     * Constructs a default UCS2Encoding object, encoding data using the
     * ISO-10646-UCS-2 character set.
     * @throws java.io.UnsupportedEncodingException  If the character set is not supported.
     */
    public UCS2Encoding() throws UnsupportedEncodingException
    {
        super(DCS, ENCODING_NAME);
        setCharset(ENCODING);
    }

    @Override
    public int getEncodingLength() {
        // Each UCS2 character takes 16 bits, so a 140-byte message body holds 70 characters.
        return 16;
    }
}
