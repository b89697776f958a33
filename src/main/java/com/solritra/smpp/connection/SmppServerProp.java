package com.solritra.smpp.connection;

import java.util.Date;
import java.util.HashMap;

/**
 * What a host hands SmppConnectionManagerFactory.UpdateSmppConnectionMgrCache for one SMPP
 * server: its SmppHostPort, its senders (ISmppSender by id) and TLVs (SmppTLVObject by tag id),
 * and when each of those lists was last changed.
 */
public class SmppServerProp
{
    private SmppHostPort smppHostPort;
    private HashMap smppSenders;
    private Date senderLastUpdateTime;
    private HashMap smppServerTLV;
    private Date tlvLastUpdateTime;

    public SmppServerProp(SmppHostPort smppHostPort, HashMap smppSenders, Date senderLastUpdateTime,
                          HashMap smppServerTLV, Date tlvLastUpdateTime)
    {
        this.smppHostPort = smppHostPort;
        this.smppSenders = smppSenders;
        this.senderLastUpdateTime = senderLastUpdateTime;
        this.smppServerTLV = smppServerTLV;
        this.tlvLastUpdateTime = tlvLastUpdateTime;
    }

    public SmppHostPort getSmppHostPort()
    {
        return smppHostPort;
    }

    public HashMap getSmppSenders()
    {
        return smppSenders;
    }

    public Date getSenderLastUpdateTime()
    {
        return senderLastUpdateTime;
    }

    public HashMap getSmppServerTLV()
    {
        return smppServerTLV;
    }

    public Date getTLVLastUpdateTime()
    {
        return tlvLastUpdateTime;
    }
}
