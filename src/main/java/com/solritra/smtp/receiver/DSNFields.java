/*
 * Names the DSN report fields that DSNReport looks up, and it upper-cases each parsed field name
 * before storing it, so these keys must stay upper case or the matching getters return null.
 */
package com.solritra.smtp.receiver;

/**
 * This class holds the Strings for each DSN Field.
 */
final class DSNFields
{
	static final String originalEnvelopeID  = "ORIGINAL-ENVELOPE-ID";
	static final String reportingMTA        = "REPORTING-MTA";
	static final String dsnGateway          = "DSN-GATEWAY";
	static final String receivedFromMTA     = "RECEIVED-FROM-MTA";
	static final String arrivalDate         = "ARRIVAL-DATE";
	static final String originalRecipient   = "ORIGINAL-RECIPIENT";
	static final String finalRecipient      = "FINAL-RECIPIENT";
	static final String action              = "ACTION";
	static final String status              = "STATUS";
	static final String remoteMTA           = "REMOTE-MTA";
	static final String diagnosticCode      = "DIAGNOSTIC-CODE";
	/**
	 * The key ends in DATE, unlike the constant's name, so it matches the full field name in the
	 * report.
	 */
	static final String lastAttempt         = "LAST-ATTEMPT-DATE";
	static final String willRetryUntil      = "WILL-RETRY-UNTIL";



}
