package com.solritra.smtp.dms;

import com.solritra.smtp.protocol.SmtpSendable;

/**
 * An object representing an email message that we need to deliver.
 */
public interface DMSMessage extends SmtpSendable 
{
	/**
	 * Return true if the first attempt will be tried to all recipients on this
	 * message.
	 * 
	 * @return true if doing first attempt for these recipients.
	 */
	boolean isFirstSendAttempt();
	/**
	 * Return the domain of this message.
	 * 
	 * @return a domain name
	 */
	String getDomain();
}
