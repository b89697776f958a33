/*
 * Declares the SMS send-rate counter under the Smpp Sender group, counted per SMPP connection and
 * aggregated by summing.
 */
package com.solritra.smpp.connection;

import com.solritra.common.counter.CounterDefinition;

/**
 * This class defines the Counter for SMPP objects
 */
public class SMPPCounterDefinition {
	public static final String SMPP_SENDER = "Smpp Sender";
	public static final CounterDefinition SMPP_MESSAGES_SEND_RATE = 
		new CounterDefinition(SMPP_SENDER, "SMS SEND RATE",
							  "PER SMPP CONNECTION",
							  CounterDefinition.AGG_TYPE_SUM);
	
}
