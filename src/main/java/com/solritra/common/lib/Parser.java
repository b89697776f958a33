package com.solritra.common.lib;

import java.util.StringTokenizer;

/**
 * Splits text into tokens.
 */
public final class Parser
{
    /**
     * The tokens between separators, in order; empty tokens are skipped.
     */
    public static VArray<String> getTokenList(String s, char separator)
    {
        VArray<String> tokens = new VArray<String>();
        StringTokenizer tokenizer = new StringTokenizer(s, String.valueOf(separator));
        while (tokenizer.hasMoreTokens())
            tokens.addElement(tokenizer.nextToken());
        return tokens;
    }
}
