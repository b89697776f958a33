package com.solritra.smtp.dms;

import com.solritra.common.lib.CRMObject;
import com.solritra.common.lib.CRMTime;
import com.solritra.smtp.SMTPModule;

import java.util.Date;

/**
 * DMSDisableMonitor is responsible for disabling domains that have repeated
 * connection failures.
 */
final class DMSDisableMonitor extends CRMObject
{
	/**
	 * The time in milliseconds when the domain will no longer be disabled.
	 */
	private long enableTime = 0;
	/** 
	 * The number of times this domain has gotten disabled. This is used to
	 * increase the total time the domain will be disabled.
	 */
	private int disableCount = 0;
	/**
	 * The time in milliseconds when this object can be disposed.
	 */
	private long disposableTime = 0;
	/**
	 * The number of failures for this domain. Used to decide if the domain
	 * should be temporarily disabled because we aren't getting good
	 * connections.
	 */
	private int failures = 0;

	/**
	 * True if this object can be disposed.
	 * 
	 * @return true if this object can be disposed.
	 */
	boolean isDisposable()
	{
		// A new or reset monitor has disposableTime 0, so it is disposable at once.
		return disposableTime < CRMTime.getCurrentMillis();
	}

	/**
	 * True if this domain is currently disabled.
	 * 
	 * @return whether this domain is currently disabled.
	 */
	boolean isDisabled()
	{
		// An enableTime of 0 means the domain is not disabled.
		return enableTime > CRMTime.getCurrentMillis();
	}

	/**
	 * Disable a domain.
	 */
	void disable()
	{
		failures = 0;
		// Compute how long the domain will be disabled
		// Grab disable time from the parameter cache
		long disableMinutes = (long)(((Integer) SMTPModule.getInstance().getParameterCallback()
				.getSysParamValue("MSD.DomainDisableMinutes", "minutes")).intValue() * Math.pow(2,
				disableCount));
		// Set a maximum disable time
		long maxDisableMinutes = ((Integer) SMTPModule.getInstance().getParameterCallback()
				.getSysParamValue("MSD.DomainDisableMaxMinutes", "minutes")).intValue();
		if (disableMinutes > maxDisableMinutes)
		{
			disableMinutes = maxDisableMinutes;
		}
		enableTime = CRMTime.getCurrentMillis() + disableMinutes * 60 * 1000;
		// This is incremented after the computation, so the first disable uses the base time.
		disableCount++;
		// Set the time for this object to be disposable: half the disable
		// period after the domain gets enabled again.
		disposableTime = enableTime + disableMinutes * 60 * 1000 / 2;
	}

	/**
	 * Reset this object to an empty state because the domain has been enabled.
	 */
	void reset()
	{
		// A domain is now enabled so reset the state
		enableTime = 0;
		disableCount = 0;
		disposableTime = 0;
		failures = 0;
	}

	/**
	 * Reset the number of failures for this domain.
	 */
	void resetCounter()
	{
		failures = 0;
	}

	/**
	 * Inform the monitor that the domain has failed. Disable the domain if the
	 * list of failures goes over a threshold
	 * 
	 * @return true if the domain has been disabled.
	 */
	boolean failed()
	{
		failures++;
		// Get the threshold for the number of failures.
		int failureThreshold = ((Integer) SMTPModule.getInstance().getParameterCallback()
				.getSysParamValue("MSD.DomainDisableFailures", "int")).intValue();
		if (failures >= failureThreshold)
		{
			disable();
			return true;
		}
		return false;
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
		if (isDisabled())
		{
			return "Disabled until " + new Date(enableTime) + ". It has gotten disabled " + disableCount + " times.";
		}
		return "failures=" + failures;
	}
}
