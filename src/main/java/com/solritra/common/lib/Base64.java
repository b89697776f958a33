package com.solritra.common.lib;

/**
 * MIME Base64 text to bytes.
 */
public final class Base64
{
    public static byte[] decode(String text)
    {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
