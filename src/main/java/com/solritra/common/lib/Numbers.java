package com.solritra.common.lib;

/**
 * Number checks and conversions of text.
 */
public final class Numbers
{
    public static boolean isNumber(String s)
    {
        if (s == null)
            return false;
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The text as a long, or the default when it is not one.
     */
    public static long getLong(String s, long defaultValue)
    {
        if (s == null)
            return defaultValue;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
