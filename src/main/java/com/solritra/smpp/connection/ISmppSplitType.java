package com.solritra.smpp.connection;

/**
 *
 *  This interface is for sms splitting type.
 */
public interface ISmppSplitType {    
    
	/**
	 * These are boxed Integer constants, so compare them by value with equals().
	 */
	public static final Integer SMPP_SPLIT_TYPE_UDH = 0;
	public static final Integer SMPP_SPLIT_TYPE_TLV = 1;
	public static final Integer SMPP_SPLIT_TYPE_SIMPLE = 2;  

}
