/*
 * Declares a single method that takes a received message and returns an int.
 */
package com.solritra.smtp.receiver;

public interface ISMTPReplyProcessor {
	   
	public int processMessage(ISMTPReceivedMessage rp);

}
