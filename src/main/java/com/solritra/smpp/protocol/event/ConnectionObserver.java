package com.solritra.smpp.protocol.event;

import com.solritra.smpp.protocol.Connection;
import com.solritra.smpp.protocol.message.SMPPPacket;

/**
 * Told of every PDU a Connection's receiver thread reads, and of its events.
 */
public interface ConnectionObserver
{
    void packetReceived(Connection source, SMPPPacket packet);

    void update(Connection source, SMPPEvent event);
}
