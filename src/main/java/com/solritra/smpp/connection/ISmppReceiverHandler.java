/*
 * Callback to which SmppConnectionManager.handleNewRequest forwards a received request and its
 * connection.
 */
package com.solritra.smpp.connection;

import com.solritra.smpp.protocol.message.SMPPRequest;

public interface ISmppReceiverHandler {

	public void handle(SmppReceiverConnection conn, SMPPRequest request);

}
