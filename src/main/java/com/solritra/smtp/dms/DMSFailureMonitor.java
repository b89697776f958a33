package com.solritra.smtp.dms;

import com.solritra.common.lib.CRMObject;
import com.solritra.common.logging.CRMError;
import com.solritra.common.logging.ComponentLoggerRegistry;
import com.solritra.smtp.SMTPModule;

/**
 * DMSFailureMonitor is responsible for disabling domains that aren't responding
 * well or having a spam block. This object does the following:
 * <UL>
 * <LI>Reset the counters on any successful message. There's no reason to
 * trigger a spam block with a good connection.
 * <LI>Disable a domain after repeated temporary connection failures
 * <LI>Force a spam block if there has been a certain number of failures
 * without any successful connections.
 * </UL>
 */
final class DMSFailureMonitor extends CRMObject
{
	/** The name of the domain associated with this monitor */
	private String domainName;
	/** True if spam block has already occurred */
	private boolean isBlocked = false;
	/** List of failures saved for logging */
	private StringBuffer failureMessages = null;

	/**
	 * These are all counters to keep track of the various types of failures. We
	 * keep track of each counter independently because one type can increment
	 * very quickly and another slower. The one that is counting very fast should
	 * be the one that triggers a spam block.
	 */
	private int permConnectionFailures = 0;
	/**
	 * These counters are compared separately against the same MSD.WarningMaxDomainFailures limit.
	 */
	private int tempRecipientFailures = 0;
	private int permRecipientFailures = 0;

	/**
	 * This object tracks failed first attempts to deliver to this domain.
	 */
	private DMSDisableMonitor disableFA = new DMSDisableMonitor();

	/**
	 * This object is used for tracking failed deliveries of retries.
	 */
	private DMSDisableMonitor disableRetry = new DMSDisableMonitor();

	/**
	 * Setup the DMSFailureMonitor for this domain.
	 * 
	 * @param domainName the name of the domain for this object.
	 */
	DMSFailureMonitor(String domainName)
	{
		this.domainName = domainName;
	}

	/**
	 * Return the DMSDisableMonitor for this message.
	 */
	private DMSDisableMonitor getDisableMonitor(DMSMessage message)
	{
		// First attempts and retries are disabled independently, each with its own backoff.
		if (message.isFirstSendAttempt())
		{
			return disableFA;
		}
		else
		{
			return disableRetry;
		}
	}

	/**
	 * Inform the monitor that the DMSResult was a success
	 */
	void succeeded(DMSMessage message)
	{
		// Reset counters if we have a success
		resetCounters();
		// A spam block disables only the retry monitor, so ending a block resets only that one.
		if (isBlocked)
		{
			disableRetry.reset();
			isBlocked = false;
		}
		else
		{
			if(message.isFirstSendAttempt())
			{
				// A first-attempt success proves the domain accepts mail, so both monitors are
				// cleared.
				disableFA.reset();				
				disableRetry.reset();
			}
			else
			{
				disableRetry.reset();				
			}
		}
		failureMessages = null;
	}

	/**
	 * Inform the monitor that the DMSResult had a failure
	 */
	boolean failed(DMSResult result, DMSMessage message)
	{
		boolean disable = false;
		// Save the messages for logging if we get disabled
		if (failureMessages == null)
		{
			failureMessages = new StringBuffer();
		}
		// Messages accumulate until the next success and appear in the spam-block error and in
		// verbose logging.
		failureMessages.append("\r\n    ").append(result.getErrorMessage());
		if (result.isTemporaryError())
		{
			if (result.isConnectionError())
			{
				// Temporary connection errors go to the disable monitor for this kind of attempt.
				// Temporary recipient errors count only on first attempts, so retries never add to
				// tempRecipientFailures.
				disable = getDisableMonitor(message).failed();
			}
			else if (message.isFirstSendAttempt())
			{
				disable = checkSpamBlock(++tempRecipientFailures);
			}
		}
		else
		{
			if (result.isConnectionError())
			{
				// Prevent false spam blocks based off DNS errors
				if (!result.isDnsError())
				{
					disable = checkSpamBlock(++permConnectionFailures);
				}
			}
			else
			{
				disable = checkSpamBlock(++permRecipientFailures);
			}
		}
		if (ComponentLoggerRegistry.getComponentLogger("MSD").isEnabled() && disable)
		{
			String debugMsg = domainName + ": Domain disabled. ";
			if (isBlocked)
			{
				debugMsg = debugMsg + "(blocked) " + disableRetry;
			}
			else
			{
				debugMsg = debugMsg + "(first attempt=" + message.isFirstSendAttempt() + ") " + getDisableMonitor(message).toString();
			}
			if (ComponentLoggerRegistry.getComponentLogger("MSDVV").isEnabled())
			{
				debugMsg += " Failures: " + failureMessages;
			}
			ComponentLoggerRegistry.getComponentLogger("MSD").println(debugMsg);
		}
		return disable;
	}

	/**
	 * True if this domain is currently disabled.
	 * 
	 * @return whether this domain is currently disabled.
	 */
	boolean isDisabled(DMSMessage message)
	{
		// A disabled retry monitor, which includes a spam block, stops first attempts as well.
		if (disableRetry.isDisabled())
		{
			return true;
		}
		return getDisableMonitor(message).isDisabled();
	}

	/**
	 * True if this object can be disposed.
	 * 
	 * @return true if this object can be disposed.
	 */
	boolean isDisposable()
	{
		// While blocked, the monitor is never disposable. Only a success clears isBlocked.
		return !isBlocked && disableFA.isDisposable() && disableRetry.isDisposable();
	}

	/**
	 * Check to see if a spam block has occurred for this domain. If this
	 * returns true, the domain automatically gets disabled.
	 */
	private boolean checkSpamBlock(int failureCounter)
	{
		// Get the limit for the failure before it is a spam block.
		// This is not broken out into FA and retry.
		int failures = ((Integer) SMTPModule.getInstance().getParameterCallback()
				.getSysParamValue("MSD.WarningMaxDomainFailures", "int")).intValue();
		// With a limit of 10, the tenth failure counted by any single counter triggers the block.
		if (failureCounter >= failures)
		{
			// The error is escalated only once per block. Later hits during the block only extend
			// the retry disable.
			if (!isBlocked)
			{
				String errorMessage = "Problem with domain [" + domainName + "] (potential spam block): " + failureMessages;
				new CRMError(2019, errorMessage).escalate();
				ComponentLoggerRegistry.getComponentLogger("MSD").println(errorMessage);
				// Set a flag indicating we won't let any traffic to this
				// domain.
				isBlocked = true;
			}
			// Reset the counters after the warning and disable the domain.
			resetCounters();
			// The retry monitor applies its doubling backoff on each repeated block.
			disableRetry.disable();
			return true;
		}
		else
		{
			// A failure below the limit clears both disable monitors' failure counts, breaking any
			// run of connection failures they were tracking.
			disableFA.resetCounter();
			disableRetry.resetCounter();
		}
		return false;
	}

	/**
	 * Reset the counters for this domain.
	 */
	private void resetCounters()
	{
		permConnectionFailures = 0;
		tempRecipientFailures = 0;
		permRecipientFailures = 0;
	}

	/**
	 * The display string for this object. Usually printed to the MSD log file
	 * for debugging purposes.
	 * 
	 * @return a display string for this object.
	 */
	@Override
	public String toString()
	{
		return "Failure Monitor (blocked=" + isBlocked + ")" + " First attempt: " + disableFA + " Retry: " + disableRetry + " FailureMessages: " + failureMessages;
	}
}
