/*
 * Integer codes, 0 to 7, naming the kinds of value an SMPP TLV (tag, length, value) parameter can
 * hold, from empty through strings and numbers to bitsets.
 */
package com.solritra.smpp.connection;

/**
 *
 *  This interface is for smpp TLV definition.
 */
public interface ISmppTLV {
	
    public static final int TLV_TYPE_EMPTY = 0;
    public static final int TLV_TYPE_STRING = 1;
    public static final int TLV_TYPE_SHORT = 2;
    public static final int TLV_TYPE_INT = 3;
    public static final int TLV_TYPE_LONG = 4;
    public static final int TLV_TYPE_HEX_STRING = 5;
    public static final int TLV_TYPE_NUMBER_BYTE = 6;
    public static final int TLV_TYPE_BITSET = 7;
	
}
