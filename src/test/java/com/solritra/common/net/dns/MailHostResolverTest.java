/*
 * Runs MailHostResolver against a StandInDnsServer and checks the mail host lists it returns. The
 * tests cover MX hosts in preference order with their addresses, a domain that has only an
 * address, the result codes for an unknown name and for no answer, address literals, and the host
 * list cache with its counters. Before each test the servers property points the resolver at that
 * server, and after the class the property is cleared.
 */
package com.solritra.common.net.dns;

import com.solritra.TestHost;
import com.solritra.common.counter.Counter;
import com.solritra.stubs.StandInDnsServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.DatagramSocket;
import java.util.ArrayList;

import static org.junit.Assert.*;

public class MailHostResolverTest {
    private static StandInDnsServer dns;

    @BeforeClass
    public static void startDns() throws Exception {
        // resolver.test has three MX records: mx1 at preference 10, and mx2 and gone.test both at
        // 20. gone.test has no address record, and implicit.test has an address but no MX.
        dns = new StandInDnsServer()
                .addMX("resolver.test", 20, "mx2.resolver.test")
                .addMX("resolver.test", 10, "mx1.resolver.test")
                .addMX("resolver.test", 20, "gone.test")
                .addA("mx1.resolver.test", "127.0.0.5")
                .addA("mx2.resolver.test", "127.0.0.6")
                .addA("implicit.test", "127.0.0.7");
    }

    @AfterClass
    public static void stopDns() {
        dns.close();
        System.clearProperty(MailHostResolver.SERVERS_PROPERTY);
    }

    @Before
    public void useStandIn() {
        TestHost.install();
        System.setProperty(MailHostResolver.SERVERS_PROPERTY, dns.getServer());
    }

    /**
     * Formats each host, in the list's order, as name=hostname/address, or as name=null when it
     * has no address.
     */
    private static ArrayList<String> hosts(MailHostList list) {
        ArrayList<String> hosts = new ArrayList<>();
        for (MailHostEnumeration e = list.getElements(); e.hasMoreElements(); ) {
            MailHost host = e.nextMailHost();
            hosts.add(host.getName() + "=" + (host.getAddress() == null ? null
                    : host.getAddress().getHostName() + "/" + host.getAddress().getHostAddress()));
        }
        return hosts;
    }

    /**
     * Reads the current value of the counter for a DNS counter definition.
     */
    private static double value(Object definition) {
        return Counter.getCounterByDefinition((com.solritra.common.counter.CounterDefinition) definition).getValue();
    }

    @Test
    public void mxHostsComeInPreferenceOrderWithTheirAddressesAndAreCached() {
        MailHostList list = MailHostResolver.getMailHosts("resolver.test");
        assertEquals(0, list.getResult());
        // mx1 comes first at preference 10, the two hosts at 20 appear in the order they were
        // added, and gone.test carries no address.
        assertEquals(java.util.Arrays.asList(
                "mx1.resolver.test=mx1.resolver.test/127.0.0.5",
                "mx2.resolver.test=mx2.resolver.test/127.0.0.6",
                "gone.test=null"), hosts(list));

        double hits = value(DNSCounterDefinition.DNS_HOSTLIST_CACHE_HITS);
        double misses = value(DNSCounterDefinition.DNS_HOSTLIST_CACHE_MISSES);
        // A different case and a trailing dot still find the cached list: the same object comes
        // back, counted as a hit and not as a miss.
        assertSame(list, MailHostResolver.getMailHosts("Resolver.TEST."));
        assertEquals(hits + 1, value(DNSCounterDefinition.DNS_HOSTLIST_CACHE_HITS), 0);
        assertEquals(misses, value(DNSCounterDefinition.DNS_HOSTLIST_CACHE_MISSES), 0);
    }

    @Test
    public void aDomainWithOnlyAnAddressIsItsOwnMailHost() {
        MailHostList list = MailHostResolver.getMailHosts("implicit.test");
        assertEquals(0, list.getResult());
        assertEquals(java.util.Collections.singletonList("implicit.test=implicit.test/127.0.0.7"), hosts(list));
    }

    @Test
    public void anUnknownNameGivesTwo() {
        assertEquals(2, MailHostResolver.getMailHosts("nowhere.test").getResult());
    }

    @Test
    public void noAnswerGivesOneAndAnAddressLiteralNeedsNoQuery() throws Exception {
        int deadPort;
        // Binds a loopback UDP port and closes it again, so the resolver's queries go to a port
        // with no server behind it and get no answer.
        try (DatagramSocket socket = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            deadPort = socket.getLocalPort();
        }
        System.setProperty(MailHostResolver.SERVERS_PROPERTY, "127.0.0.1:" + deadPort);
        assertEquals(1, MailHostResolver.getMailHosts("silent.test").getResult());
        // A bracketed address literal resolves to itself even with the dead server set, so no
        // query is needed.
        MailHostList literal = MailHostResolver.getMailHosts("[127.0.0.9]");
        assertEquals(0, literal.getResult());
        assertEquals(java.util.Collections.singletonList("127.0.0.9=127.0.0.9/127.0.0.9"), hosts(literal));
    }
}
