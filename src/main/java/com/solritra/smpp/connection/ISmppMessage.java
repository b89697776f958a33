package com.solritra.smpp.connection;

import com.solritra.smpp.protocol.message.SMPPRequest;

import java.io.IOException;

/**
 *
 *  This interface is for smpp message like SMS and MMS etc. 
 */
public interface ISmppMessage {
	public int getSmppMsgMode();
	
	/**
	 * Implementations write this message into the supplied request, using the caller's version
	 * bytes and sequence number.
	 */
	public void fillOutSubmitPDU(SMPPRequest request, SmppConnectionManager conManager, byte[] version, int sequenceNumber) throws IOException;
}
