/*
 * Type of sender entries that SmppConnectionManager.getSenderAddress returns by ID.
 */
package com.solritra.smpp.connection;

public interface ISmppSender {
    public static final int INVALID = 0;
}
