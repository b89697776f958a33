package com.solritra.common.net.dns;

import com.solritra.common.counter.Counter;
import com.solritra.common.lib.CRMTime;
import com.solritra.common.lib.HashCache;
import com.solritra.common.lib.VArray;
import com.solritra.common.logging.ComponentLoggerRegistry;
import com.solritra.common.logging.ComponentLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Finds the mail hosts of a domain: its MX hosts, lowest preference first, each with its IPv4
 * address, or the domain itself when it has an A record but no MX record. Queries go over UDP,
 * recursion desired, to the servers named by the system property
 * com.solritra.common.net.dns.MailHostResolver.Servers ("host[:port],...") or else to the
 * nameserver lines of /etc/resolv.conf; an answer truncated over UDP is asked again over TCP.
 * Successful lists are cached per domain for the smallest TTL of their records.
 */
public final class MailHostResolver
{
    public static final String SERVERS_PROPERTY = "com.solritra.common.net.dns.MailHostResolver.Servers";
    private static final String RESOLV_CONF = "/etc/resolv.conf";
    private static final int TIMEOUT_MS = 2000;
    private static final int TRIES = 2;
    private static final int CACHE_SIZE = 1000;
    private static final int RCODE_NXDOMAIN = 3;

    private static final HashCache cache = new HashCache(CACHE_SIZE);
    private static final Counter cacheHits = new Counter(DNSCounterDefinition.DNS_HOSTLIST_CACHE_HITS);
    private static final Counter cacheMisses = new Counter(DNSCounterDefinition.DNS_HOSTLIST_CACHE_MISSES);

    /**
     * One answer: its response code and the records of its answer and additional sections.
     */
    private static final class Answer
    {
        int rcode;
        boolean truncated;
        ArrayList<DnsRecord> answers = new ArrayList<DnsRecord>();
        ArrayList<DnsRecord> additionals = new ArrayList<DnsRecord>();
    }

    /**
     * @return result 0 with the hosts, 2 when the name does not exist or has no mail host, 1 on any
     *         other failure
     */
    public static MailHostList getMailHosts(String domain)
    {
        String name = domain.trim();
        if (name.startsWith("[") && name.endsWith("]"))
            name = name.substring(1, name.length() - 1);
        if (name.endsWith("."))
            name = name.substring(0, name.length() - 1);
        byte[] literal = parseIPv4(name);
        if (literal != null)
            return new MailHostList(MailHostList.OK, single(name, literal), 0);
        // A label longer than 63 characters cannot be asked: no such name.
        for (String label : name.split("\\."))
            if (label.length() > 63)
                return new MailHostList(MailHostList.NAME_NOT_FOUND, new VArray<MailHost>(), 0);

        String key = name.toLowerCase();
        MailHostList cached = (MailHostList) cache.get(key);
        if (cached != null && cached.getExpires() > CRMTime.getCurrentMillis()) {
            cacheHits.incrementValue();
            return cached;
        }
        cacheMisses.incrementValue();
        MailHostList list;
        try {
            list = lookup(name);
        } catch (IOException e) {
            log("DNS lookup of " + name + " failed: " + e);
            list = new MailHostList(MailHostList.TEMPORARY_FAILURE, new VArray<MailHost>(), 0);
        }
        if (list.getResult() == MailHostList.OK)
            cache.put(key, list);
        log("DNS mail hosts of " + name + ": " + list);
        return list;
    }

    private static MailHostList lookup(String domain) throws IOException
    {
        Answer mx = query(domain, DnsRecord.TYPE_MX);
        if (mx.rcode == RCODE_NXDOMAIN)
            return new MailHostList(MailHostList.NAME_NOT_FOUND, new VArray<MailHost>(), 0);
        long minTtl = Long.MAX_VALUE;
        ArrayList<DnsMXRecord> exchanges = new ArrayList<DnsMXRecord>();
        for (DnsRecord record : mx.answers) {
            if (record instanceof DnsMXRecord) {
                exchanges.add((DnsMXRecord) record);
                minTtl = Math.min(minTtl, record.getTtl());
            }
        }
        VArray<MailHost> hosts = new VArray<MailHost>();
        if (exchanges.isEmpty()) {
            // No MX record: the domain is its own mail host when it has an address.
            Answer a = query(domain, DnsRecord.TYPE_A);
            DnsARecord address = firstA(a.answers, null);
            if (address == null)
                return new MailHostList(MailHostList.NAME_NOT_FOUND, hosts, 0);
            hosts.addElement(new MailHost(domain, toInetAddress(domain, address)));
            return new MailHostList(MailHostList.OK, hosts, expiry(address.getTtl()));
        }
        // A stable sort keeps the answer's order among equal preferences.
        Collections.sort(exchanges, Comparator.comparingInt(DnsMXRecord::getPreference));
        for (DnsMXRecord exchange : exchanges) {
            String host = exchange.getExchange();
            DnsARecord address = firstA(mx.additionals, host);
            if (address == null) {
                try {
                    address = firstA(query(host, DnsRecord.TYPE_A).answers, null);
                } catch (IOException e) {
                    log("DNS address lookup of " + host + " failed: " + e);
                }
            }
            if (address != null)
                minTtl = Math.min(minTtl, address.getTtl());
            hosts.addElement(new MailHost(host, address != null ? toInetAddress(host, address) : null));
        }
        return new MailHostList(MailHostList.OK, hosts, expiry(minTtl));
    }

    /**
     * The first A record, of the given owner name when one is given.
     */
    private static DnsARecord firstA(ArrayList<DnsRecord> records, String owner)
    {
        for (DnsRecord record : records)
            if (record instanceof DnsARecord && (owner == null || owner.equalsIgnoreCase(record.getName())))
                return (DnsARecord) record;
        return null;
    }

    private static long expiry(long ttlSeconds)
    {
        return CRMTime.getCurrentMillis() + ttlSeconds * 1000L;
    }

    private static VArray<MailHost> single(String name, byte[] address)
    {
        VArray<MailHost> hosts = new VArray<MailHost>();
        try {
            hosts.addElement(new MailHost(name, InetAddress.getByAddress(name, address)));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        return hosts;
    }

    private static InetAddress toInetAddress(String name, DnsARecord record) throws UnknownHostException
    {
        return InetAddress.getByAddress(name, parseIPv4(record.getIpAddress()));
    }

    /**
     * The four bytes of a dotted IPv4 address, or null when the text is not one.
     */
    private static byte[] parseIPv4(String text)
    {
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4)
            return null;
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255)
                return null;
            address[i] = (byte) Integer.parseInt(parts[i]);
        }
        return address;
    }

    /**
     * Asks each server in turn, each twice at most, and returns the first answer that is a
     * success or NXDOMAIN.
     *
     * @throws IOException when no server gives such an answer
     */
    private static Answer query(String name, int type) throws IOException
    {
        ArrayList<InetSocketAddress> servers = getServers();
        if (servers.isEmpty())
            throw new IOException("no DNS server configured");
        IOException last = null;
        byte[] request = buildQuery(name, type);
        for (InetSocketAddress server : servers) {
            for (int attempt = 0; attempt < TRIES; attempt++) {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(TIMEOUT_MS);
                    socket.connect(server);
                    socket.send(new DatagramPacket(request, request.length));
                    byte[] buffer = new byte[4096];
                    long deadline = CRMTime.getCurrentMillis() + TIMEOUT_MS;
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        Answer answer = parse(buffer, packet.getLength(), request);
                        if (answer != null && answer.truncated)
                            answer = queryTcp(server, request);
                        if (answer != null) {
                            if (answer.rcode == 0 || answer.rcode == RCODE_NXDOMAIN)
                                return answer;
                            last = new IOException("DNS server " + server + " answered rcode " + answer.rcode);
                            break;
                        }
                        // Not the answer to this query: wait for the rest of the time.
                        int left = (int) (deadline - CRMTime.getCurrentMillis());
                        if (left <= 0)
                            throw new IOException("no answer from " + server);
                        socket.setSoTimeout(left);
                    }
                    break;
                } catch (IOException e) {
                    last = e;
                }
            }
        }
        throw last;
    }

    /**
     * Asks the question again over TCP, each message after its two-byte length (RFC 1035 4.2.2).
     */
    private static Answer queryTcp(InetSocketAddress server, byte[] request) throws IOException
    {
        try (Socket socket = new Socket()) {
            socket.connect(server, TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeShort(request.length);
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] buffer = new byte[in.readUnsignedShort()];
            in.readFully(buffer);
            Answer answer = parse(buffer, buffer.length, request);
            if (answer == null || answer.truncated)
                throw new IOException("no whole answer over TCP from " + server);
            return answer;
        }
    }

    private static byte[] buildQuery(String name, int type)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int id = ThreadLocalRandom.current().nextInt(0x10000);
        int[] header = {id >> 8, id, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0};   // RD, one question
        for (int b : header)
            bytes.write(b);
        for (String label : name.split("\\.")) {
            if (label.isEmpty())
                continue;
            if (label.length() > 63)
                throw new IllegalArgumentException("DNS label too long: " + label);
            bytes.write(label.length());
            for (char c : label.toCharArray())
                bytes.write(c);
        }
        int[] question = {0, type >> 8, type, 0, 1};   // end of name, type, class IN
        for (int b : question)
            bytes.write(b);
        return bytes.toByteArray();
    }

    /**
     * @return the answer, or null when the message is not the response to the request
     */
    private static Answer parse(byte[] buffer, int length, byte[] request)
    {
        try {
            DnsByteArray ba = new DnsByteArray(buffer, length);
            int id = ba.readShort();
            int flags = ba.readShort();
            if (id != (((request[0] & 0xFF) << 8) | (request[1] & 0xFF)) || (flags & 0x8000) == 0)
                return null;
            Answer answer = new Answer();
            answer.rcode = flags & 0x0F;
            // TC: the records may be cut short, so they are not read.
            answer.truncated = (flags & 0x0200) != 0;
            if (answer.truncated)
                return answer;
            int questions = ba.readShort();
            int answers = ba.readShort();
            int authorities = ba.readShort();
            int additionals = ba.readShort();
            for (int i = 0; i < questions; i++) {
                ba.readName();
                ba.readInt();
            }
            for (int i = 0; i < answers; i++)
                answer.answers.add(DnsRecord.read(ba));
            for (int i = 0; i < authorities; i++)
                DnsRecord.read(ba);
            for (int i = 0; i < additionals; i++)
                answer.additionals.add(DnsRecord.read(ba));
            return answer;
        } catch (IllegalArgumentException e) {
            log("DNS answer not readable: " + e.getMessage());
            return null;
        }
    }

    /**
     * The servers of the system property, or else of /etc/resolv.conf on port 53.
     */
    private static ArrayList<InetSocketAddress> getServers()
    {
        ArrayList<InetSocketAddress> servers = new ArrayList<InetSocketAddress>();
        String setting = System.getProperty(SERVERS_PROPERTY);
        if (setting != null && setting.trim().length() > 0) {
            for (String server : setting.split(",")) {
                server = server.trim();
                int colon = server.lastIndexOf(':');
                if (colon > 0 && server.indexOf(':') == colon)
                    servers.add(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))));
                else if (server.length() > 0)
                    servers.add(new InetSocketAddress(server, 53));
            }
            return servers;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(RESOLV_CONF))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 2 && fields[0].equals("nameserver"))
                    servers.add(new InetSocketAddress(fields[1], 53));
            }
        } catch (IOException e) {
            log("cannot read " + RESOLV_CONF + ": " + e);
        }
        return servers;
    }

    private static void log(String line)
    {
        ComponentLogger logger = ComponentLoggerRegistry.getComponentLogger("MSDV");
        if (logger != null && logger.isEnabled())
            logger.println(line);
    }
}
