package com.solritra.smpp.protocol.message;

/**
 * The generic_nack: the answer to a PDU that could not be taken, with its sequence number.
 */
public class GenericNack extends SMPPResponse
{
    public GenericNack()
    {
        super(GENERIC_NACK);
    }

    public GenericNack(int commandStatus, int sequenceNum)
    {
        super(GENERIC_NACK);
        this.commandStatus = commandStatus;
        this.sequenceNum = sequenceNum;
    }
}
