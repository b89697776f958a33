/*
 * Stands in for a DNS server over UDP only. Unlike a real resolver, it sets RA yet never recurses:
 * names not added get NXDOMAIN, CNAMEs are not followed, and the authoritative flag is never set.
 */
package com.solritra.stubs;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN DNS SERVER for the tests and the example, not part of the library. It answers MX and A
 * queries over UDP on a loopback port from the records it is given (an MX answer carries its
 * exchanges' A records in the additional section) and NXDOMAIN for names it does not hold. The
 * wire format is dnsjava's.
 */
public class StandInDnsServer implements Closeable {
    private static final long TTL = 300;
    private final DatagramSocket socket;
    private final Map<Name, List<Record>> records = new ConcurrentHashMap<>();

    public StandInDnsServer() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(this::serve, "stand-in DNS");
        thread.setDaemon(true);
        thread.start();
    }

    /** The value for MailHostResolver's Servers property. */
    public String getServer() {
        return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    public StandInDnsServer addA(String name, String address) throws IOException {
        return add(new ARecord(name(name), DClass.IN, TTL, InetAddress.getByName(address)));
    }

    public StandInDnsServer addMX(String domain, int preference, String exchange) throws IOException {
        return add(new MXRecord(name(domain), DClass.IN, TTL, preference, name(exchange)));
    }

    private StandInDnsServer add(Record record) {
        records.computeIfAbsent(record.getName(), n -> new CopyOnWriteArrayList<>()).add(record);
        return this;
    }

    private static Name name(String name) throws IOException {
        return Name.fromString(name, Name.root);
    }

    private void serve() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = answer(new Message(java.util.Arrays.copyOf(buffer, packet.getLength()))).toWire();
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a message that is not DNS: go on while open
            }
        }
    }

    private Message answer(Message query) {
        Record question = query.getQuestion();
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.RA);
        if (query.getHeader().getFlag(Flags.RD))
            response.getHeader().setFlag(Flags.RD);
        response.addRecord(question, Section.QUESTION);
        List<Record> held = records.get(question.getName());
        if (held == null) {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
            return response;
        }
        List<Name> exchanges = new ArrayList<>();
        for (Record record : held) {
            if (record.getType() == question.getType()) {
                response.addRecord(record, Section.ANSWER);
                if (record instanceof MXRecord)
                    exchanges.add(((MXRecord) record).getTarget());
            }
        }
        for (Name exchange : exchanges)
            for (Record record : records.getOrDefault(exchange, new ArrayList<>()))
                if (record.getType() == Type.A)
                    response.addRecord(record, Section.ADDITIONAL);
        return response;
    }

    public void close() {
        socket.close();
    }
}
