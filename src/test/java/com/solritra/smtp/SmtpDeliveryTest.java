package com.solritra.smtp;

import com.solritra.TestHost;
import com.solritra.common.lib.VArray;
import com.solritra.common.net.connection.HostPort;
import com.solritra.common.net.dns.MailHostResolver;
import com.solritra.smtp.connection.SmtpConnection;
import com.solritra.smtp.connection.SmtpConnectionManagerFactory;
import com.solritra.smtp.dms.DMSResult;
import com.solritra.smtp.dms.DomainCache;
import com.solritra.stubs.StandInDnsServer;
import com.solritra.stubs.StandInSmtpServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

public class SmtpDeliveryTest {
    private static StandInDnsServer dns;
    /** The relay, on a free port of 127.0.0.1, with STARTTLS. */
    private static StandInSmtpServer relay;
    /** Mail hosts on port 25: 127.0.0.2 with STARTTLS, 127.0.0.3 without. */
    private static StandInSmtpServer mailHost, plainMailHost;

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandInSmtpServer.trustStandIn();
        relay = new StandInSmtpServer("127.0.0.1", 0, true);
        mailHost = new StandInSmtpServer("127.0.0.2", 25, true);
        plainMailHost = new StandInSmtpServer("127.0.0.3", 25, false);
        dns = new StandInDnsServer()
                .addMX("relay.test", 10, "localhost").addA("localhost", "127.0.0.1")
                .addMX("direct.test", 10, "mx.direct.test").addA("mx.direct.test", "127.0.0.2")
                .addMX("refusing.test", 10, "mx.direct.test")
                .addMX("quota.test", 10, "mx.direct.test")
                .addMX("notls.test", 10, "mx.notls.test").addA("mx.notls.test", "127.0.0.3")
                .addMX("dropping.test", 10, "mx.dropping.test").addA("mx.dropping.test", "127.0.0.4");
    }

    @AfterClass
    public static void stopStandIns() {
        relay.close();
        mailHost.close();
        plainMailHost.close();
        dns.close();
        System.clearProperty(MailHostResolver.SERVERS_PROPERTY);
    }

    @Before
    public void host() {
        TestHost.install();
        System.setProperty(MailHostResolver.SERVERS_PROPERTY, dns.getServer());
    }

    /**
     * Gives the body of the newest message the server received, as US-ASCII text; the list must
     * not be empty, or get(-1) throws.
     */
    private static String lastContent(StandInSmtpServer server) {
        return new String(server.received.get(server.received.size() - 1).content, StandardCharsets.US_ASCII);
    }

    @Test
    public void relayReusesAYieldedConnectionAndOffersStartTls() {
        SmtpConnectionManagerFactory factory = new SmtpConnectionManagerFactory(4);
        VArray<HostPort> hosts = new VArray<>();
        hosts.addElement(new HostPort("127.0.0.1", relay.getPort(), 2));
        // The relay is shared by every test in the class, so counts are taken relative to this
        // starting size.
        int before = relay.received.size();

        SmtpConnection first = (SmtpConnection) factory.fetchConnection("relay", hosts, true, false);
        // sendMessage gives 0 for a delivered message, the same code SmtpSenderTest checks.
        assertEquals(0, first.sendMessage(new TestMail("app@example.org", "one@relay.test", "Subject: one\r\n\r\nfirst\r\n")));
        // Yielding puts the connection back in the "relay" pool, so the next fetch under that name
        // with the same arguments hands back the very same object.
        first.yieldConnection();
        SmtpConnection again = (SmtpConnection) factory.fetchConnection("relay", hosts, true, false);
        assertSame(first, again);
        assertEquals(0, again.sendMessage(new TestMail("app@example.org", "two@relay.test", "Subject: two\r\n\r\nsecond\r\n")));
        again.yieldConnection();

        // With the last argument true, the fetched connection must be encrypted; the relay offers
        // STARTTLS.
        SmtpConnection tls = (SmtpConnection) factory.fetchConnection("relay", hosts, true, true);
        assertTrue(tls.isEncrypted());
        assertEquals(0, tls.sendMessage(new TestMail("app@example.org", "three@relay.test", "Subject: three\r\n\r\nthird")));
        tls.yieldConnection();
        // Shutting the pool down by name closes even the yielded connection, which is why
        // tls.getSocket() is null afterwards.
        factory.shutdown("relay");

        assertEquals(before + 3, relay.received.size());
        assertEquals("one@relay.test", relay.received.get(before).to.get(0));
        // The third body has no closing CRLF, yet the relay stores it ending in "third\r\n", so
        // the sender ends the body with a line break itself.
        assertTrue(lastContent(relay).endsWith("third\r\n"));
        assertNull(tls.getSocket());
    }

    @Test
    public void aRelayNameThatDoesNotResolveGetsPoolsForItsMxHosts() {
        SmtpConnectionManagerFactory factory = new SmtpConnectionManagerFactory(4);
        VArray<HostPort> hosts = new VArray<>();
        hosts.addElement(new HostPort("relay.test", relay.getPort(), 1));
        SmtpConnection connection = (SmtpConnection) factory.fetchConnection("mx relay", hosts, true, false);
        assertEquals("127.0.0.1", connection.getSocket().getInetAddress().getHostAddress());
        assertEquals(0, connection.sendMessage(new TestMail("app@example.org", "mx@relay.test", "Subject: mx\r\n\r\nvia MX\r\n")));
        connection.yieldConnection();
        factory.shutdown(null);
        assertTrue(lastContent(relay).contains("via MX"));
    }

    @Test(timeout = 30000)
    public void aRelayThatRefusesOrIsShutDownGivesNoConnection() throws Exception {
        SmtpConnectionManagerFactory factory = new SmtpConnectionManagerFactory(4);
        VArray<HostPort> hosts = new VArray<>();
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            hosts.addElement(new HostPort("127.0.0.1", closed.getLocalPort(), 1));
        }
        // A refused connect gives null rather than an exception; the 30 second timeout fails the
        // test if this hangs instead.
        assertNull(factory.fetchConnection("closed relay", hosts, false, false));
        factory.shutdown("closed relay");
        // After the pool is shut down, fetching under the same name still gives null.
        assertNull(factory.fetchConnection("closed relay", hosts, true, false));
    }

    @Test
    public void directDeliveryReachesTheDomainsMailHostPlainOrOverTls() {
        DomainCache domains = new DomainCache(10);
        int before = mailHost.received.size();
        // mailHost offers STARTTLS, so the same domain takes both the plain message and the one
        // marked with tls().
        assertTrue(domains.get("direct.test").sendMessage(new TestMail("app@example.org", "a@direct.test", "hello\r\n")).isSuccess());
        assertTrue(domains.get("direct.test").sendMessage(new TestMail("app@example.org", "b@direct.test", "secret\r\n").tls()).isSuccess());
        assertEquals(before + 2, mailHost.received.size());
        assertEquals("b@direct.test", mailHost.received.get(before + 1).to.get(0));

        // plainMailHost offers no STARTTLS, so a message that requires TLS fails with a TLS error,
        // while the same message without that demand is delivered.
        DMSResult noTls = domains.get("notls.test").sendMessage(new TestMail("app@example.org", "c@notls.test", "x\r\n").tls());
        assertTrue(noTls.toString(), noTls.isTlsError());
        assertTrue(domains.get("notls.test").sendMessage(new TestMail("app@example.org", "c@notls.test", "x\r\n")).isSuccess());
        assertTrue(domains.get("nowhere.test").sendMessage(new TestMail("app@example.org", "d@nowhere.test", "x\r\n")).isDnsError());
    }

    @Test
    public void aCachedConnectionFoundDeadGivesBackItsSlotOnce() throws Exception {
        TestHost host = TestHost.install();
        StandInSmtpServer dropping = new StandInSmtpServer("127.0.0.4", 25, false);
        DomainCache domains = new DomainCache(10);
        try {
            assertTrue(domains.get("dropping.test").sendMessage(new TestMail("app@example.org", "a@dropping.test", "x\r\n")).isSuccess());
            dropping.close();
            host.params.put("MS.CheckTimeOutPeriod", 0);
            // With the server gone and MS.CheckTimeOutPeriod at 0, the send to the domain whose
            // connection was cached fails.
            assertFalse(domains.get("dropping.test").sendMessage(new TestMail("app@example.org", "b@dropping.test", "x\r\n")).isSuccess());
            // The domain's toString must then show 0 connections in use. The failed connection's
            // slot was therefore given back exactly once: a kept slot would show 1, and a double
            // release would show -1.
            assertTrue(domains.get("dropping.test").toString(), domains.get("dropping.test").toString().contains("connections in use=0,"));
        } finally {
            // Restored in finally so that a failing assertion does not leave the period at 0.
            host.params.put("MS.CheckTimeOutPeriod", 60);
            dropping.close();
        }
    }

    @Test
    public void aDomainWithALabelTooLongForDnsBouncesAndMailGoesOnAfterIt() {
        DomainCache domains = new DomainCache(10);
        // The first label is 64 characters, one more than DNS allows in a single label, so the
        // result must be a permanent DNS error.
        String domain = "a".repeat(64) + ".test";
        DMSResult result = domains.get(domain).sendMessage(new TestMail("app@example.org", "x@" + domain, "x\r\n"));
        assertEquals(DMSResult.PERMANENT_DNS_ERROR, resultCode(result));
        // Mail to a valid domain in the same cache still goes through afterwards.
        assertTrue(domains.get("direct.test").sendMessage(new TestMail("app@example.org", "a@direct.test", "after\r\n")).isSuccess());
    }

    @Test
    public void refusedRecipientsInARowDisableTheDomain() {
        TestHost host = TestHost.install();
        // Lowered from the 1000 restored in finally, so that two refusals in a row reach the
        // limit.
        host.params.put("MSD.WarningMaxDomainFailures", 2);
        mailHost.refuse("gone@refusing.test", 550);
        try {
            DomainCache domains = new DomainCache(10);
            TestMail mail = new TestMail("app@example.org", "gone@refusing.test", "x\r\n");
            DMSResult refused = domains.get("refusing.test").sendMessage(mail);
            assertEquals(DMSResult.PERMANENT_RECIPIENT_ERROR, resultCode(refused));
            assertTrue(refused.getErrorMessage(), refused.getErrorMessage().startsWith("550"));
            // host.escalated(2019) stays false after one refusal and turns true after the second,
            // matching the limit of 2.
            assertFalse(host.escalated(2019));
            domains.get("refusing.test").sendMessage(mail);
            assertTrue(host.escalated(2019));
            // Once disabled, the domain refuses even a recipient the server would accept, and the
            // error message names the domain.
            DMSResult disabled = domains.get("refusing.test").sendMessage(new TestMail("app@example.org", "ok@refusing.test", "x\r\n"));
            assertEquals("DOMAIN DISABLED refusing.test", disabled.getErrorMessage());
        } finally {
            host.params.put("MSD.WarningMaxDomainFailures", 1000);
        }
    }

    /**
     * Reads the numeric code from DMSResult.toString(), which must begin with "Result=<digits>,".
     * For "Result=3, ..." the regex leaves "3" and parseInt gives 3; any text left over makes
     * parseInt throw.
     */
    private static int resultCode(DMSResult result) {
        return Integer.parseInt(result.toString().replaceAll("Result=(\\d+),.*", "$1"));
    }

    @Test
    public void theHourlyQuotaRefusesMessagesPastTheLimit() {
        DomainCache domains = new DomainCache(10);
        // The limit function gives 1 for quota.test, so its first message passes and its second
        // within the hour is refused as over quota.
        domains.setMaxMessagesPerHour(domain -> domain.equals("quota.test") ? 1 : 0);
        assertTrue(domains.get("quota.test").sendMessage(new TestMail("app@example.org", "q@quota.test", "x\r\n")).isSuccess());
        assertTrue(domains.get("quota.test").sendMessage(new TestMail("app@example.org", "q@quota.test", "x\r\n")).isQuotaReachedError());
    }
}
