package com.solritra.smtp.receiver;

import java.io.InputStream;

public interface ISMTPReceivedMessage {

	/**
	 * Returns null when there is no delivery status report. DSNBounce then leaves the flags unset.
	 */
	public InputStream getReportBody();
	
	/** true if this message represents the delivery status of an original message that
	 *  was rejected due to a general failure. */
	public boolean getDSNActionFailed();
	
	
	public void setDSNActionFailed(boolean newFlag);
	
	public boolean getDSNPermanentFailure();

	/**
	 * DSNBounce sets this only for status class 5.
	 */
	public void setDSNPermanentFailure(boolean newFlag);
	
	/** 
	 * keep track of dsnKeyMatch.
	 */
	public String getDSNKeyMatch();
	
	public void setDSNKeyMatch(String m);
	
	public String getBouncedError();
	
	/** Set the error message of bounced message */
	public void setBouncedError(String e);

}
