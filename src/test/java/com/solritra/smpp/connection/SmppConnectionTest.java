/*
 * Drives SmppConnectionManagerFactory against a StandInSmsc that accepts the login esme/secret.
 * The tests send simple, UDH-split, TLV-split and mode-2 messages, update senders, retire
 * connections when a row turns inactive or its password changes, refuse a bad login or an unknown
 * host id, pace sends with the send rate counter, and hand deliveries to a receiver handler. Each
 * test builds its rows with TestSmsc and passes them to UpdateSmppConnectionMgrCache, then checks
 * what the SMSC received through last() and its unbind count.
 */
package com.solritra.smpp.connection;

import com.solritra.TestHost;
import com.solritra.common.logging.Errors;
import com.solritra.smpp.protocol.message.DeliverSM;
import com.solritra.smpp.protocol.message.DeliverSMResp;
import com.solritra.smpp.protocol.message.SMPPRequest;
import com.solritra.smpp.protocol.message.SubmitSMResp;
import com.solritra.stubs.StandInSmsc;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

public class SmppConnectionTest {
    private static StandInSmsc smsc;

    @BeforeClass
    public static void start() throws Exception {
        smsc = new StandInSmsc("esme", "secret");
    }

    @AfterClass
    public static void stop() {
        smsc.close();
    }

    @Before
    public void host() {
        TestHost.install();
    }

    /**
     * The most recent PDU the SMSC received.
     */
    private static StandInSmsc.Received last() {
        return smsc.received.get(smsc.received.size() - 1);
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about five seconds, for the unbind count to reach
     * count, then asserts it exactly, so a late or extra unbind fails the test.
     */
    private static void awaitUnbinds(int count) throws InterruptedException {
        for (int i = 0; i < 100 && smsc.unbinds.get() < count; i++)
            Thread.sleep(50);
        assertEquals(count, smsc.unbinds.get());
    }

    @Test
    public void sendsShortSplitAndDataMessagesThenUnbindsOnShutdown() throws Exception {
        TestSmsc row = new TestSmsc(1, smsc.getPort(), "secret");
        SmppConnectionManagerFactory factory = new SmppConnectionManagerFactory(4);
        factory.UpdateSmppConnectionMgrCache(row.servers(), null);
        SmppConnection connection = (SmppConnection) factory.fetchConnection(1, true, false);
        TestSmsc.Sms sms = new TestSmsc.Sms(1, "4479001");

        SMPPRequest request = connection.sendMessageAsynchronously(sms, (byte) 1, (byte) 0, (byte) 1, "hello".getBytes(), ISmppSplitType.SMPP_SPLIT_TYPE_SIMPLE);
        SubmitSMResp response = (SubmitSMResp) request.waitForResponse();
        assertEquals(0, response.getCommandStatus());
        assertEquals(last().messageId, response.getMessageId());
        assertEquals("hello", new String(last().message));
        assertEquals("4479001", last().destination);
        // The string TLV from the server row arrives with a terminating null byte after its text.
        assertEquals("campaign\0", new String(last().tlvs.get(0x1401)));

        for (byte part = 0; part < 2; part++)
            connection.sendMessageAsynchronously(sms, (byte) 7, part, (byte) 2, ("part" + part).getBytes(), ISmppSplitType.SMPP_SPLIT_TYPE_UDH).waitForResponse();
        StandInSmsc.Received second = last();
        // esm_class 0x40 marks a user data header at the start of the message.
        assertEquals(0x40, second.esmClass);
        // The last part starts with a six-byte header: length 5, element 0 with length 3, then
        // reference 7, total 2 and part number 2 (the zero-based part 1 plus one). The part's text
        // follows the header.
        assertArrayEquals(new byte[] {5, 0, 3, 7, 2, 2, 'p', 'a', 'r', 't', '1'}, second.message);

        connection.sendMessageAsynchronously(sms, (byte) 9, (byte) 0, (byte) 3, "tlv".getBytes(), ISmppSplitType.SMPP_SPLIT_TYPE_TLV).waitForResponse();
        assertEquals(0, last().esmClass);
        // The TLV split uses the SAR tags instead: reference 9 in two bytes, 3 segments, and
        // segment number 1 for part 0, with no header flag in esm_class.
        assertArrayEquals(new byte[] {0, 9}, last().tlvs.get(0x020C));
        assertArrayEquals(new byte[] {3}, last().tlvs.get(0x020E));
        assertArrayEquals(new byte[] {1}, last().tlvs.get(0x020F));

        // A second Sms, in mode 2, goes through the same call, and the SMSC still reports its text
        // and message id.
        SMPPRequest data = connection.sendMessageAsynchronously(new TestSmsc.Sms(2, "4479002"), (byte) 1, (byte) 0, (byte) 1, "payload".getBytes(), ISmppSplitType.SMPP_SPLIT_TYPE_SIMPLE);
        String dataMessageId = data.waitForResponse().getMessageId();
        assertEquals(last().messageId, dataMessageId);
        assertEquals("payload", new String(last().message));

        assertEquals(0, connection.checkLink());
        ISmppSender sender = new ISmppSender() { };
        row.senders.put(5L, sender);
        // sendersUpdated is set along with the new sender, and the next cache update makes sender
        // 5 visible through the manager.
        row.sendersUpdated = new Date();
        factory.UpdateSmppConnectionMgrCache(row.servers(), null);
        assertSame(sender, connection.getConnectionMgr().getSenderAddress(5));
        // With only one sender row, id 0 also returns that sender.
        assertSame(sender, connection.getConnectionMgr().getSenderAddress(0));
        // The connection is yielded before its row turns inactive; the deactivation then unbinds
        // it, and afterwards the factory hands out no connection for id 1.
        connection.yieldConnection();
        int unbinds = smsc.unbinds.get();
        factory.UpdateSmppConnectionMgrCache(row.changed("secret", ISmppServer.STATUS_INACTIVE).servers(), null);
        awaitUnbinds(unbinds + 1);
        assertNull(factory.fetchConnection(1, false, false));
    }

    @Test
    public void theSendRateCounterHoldsTheSenderPastItsRate() {
        // At a rate of 2, the first increment returns at once, while the third has to wait, so the
        // three increments take at least 990 ms.
        SmppSendRateCounter counter = new SmppSendRateCounter(SMPPCounterDefinition.SMPP_MESSAGES_SEND_RATE, 2);
        long start = System.currentTimeMillis();
        counter.incrementValue();
        assertTrue(System.currentTimeMillis() - start < 500);
        counter.incrementValue();
        counter.incrementValue();
        assertTrue(System.currentTimeMillis() - start >= 990);
        assertEquals(3.0, counter.getValue(), 0);
    }

    @Test
    public void aWrongPasswordOrAnUnknownServerGivesNoConnection() {
        TestHost host = TestHost.install();
        SmppConnectionManagerFactory factory = new SmppConnectionManagerFactory(4);
        factory.UpdateSmppConnectionMgrCache(new TestSmsc(2, smsc.getPort(), "wrong").servers(), null);
        assertNull(factory.fetchConnection(2, false, false));
        // The failed login is escalated as error 1030.
        assertTrue(host.escalated(1030));

        List<String> logged = new ArrayList<>();
        Errors.setLogger(logged::add);
        try {
            // An id with no row is only logged, as warning 1033, and gives no connection. The
            // logger is reset in finally so that later tests do not write into this list.
            assertNull(factory.fetchConnection(99, false, false));
        } finally {
            Errors.setLogger(null);
        }
        assertTrue(logged.toString(), logged.get(0).contains("WARNING ERR-1033: SMPP host with id 99 not found"));
    }

    @Test
    public void aChangedPasswordRetiresTheBoundConnection() throws Exception {
        TestSmsc row = new TestSmsc(4, smsc.getPort(), "secret");
        SmppConnectionManagerFactory factory = new SmppConnectionManagerFactory(4);
        factory.UpdateSmppConnectionMgrCache(row.servers(), null);
        SmppConnection connection = (SmppConnection) factory.fetchConnection(4, true, false);
        assertTrue(connection.isAlive());
        // A newer row with another password makes the bound connection report itself dead at once;
        // it is unbound only when it is released below.
        factory.UpdateSmppConnectionMgrCache(row.changed("renewed", ISmppServer.STATUS_ACTIVE).servers(), null);
        assertFalse(connection.isAlive());
        int unbinds = smsc.unbinds.get();
        connection.releaseConnection(null);
        awaitUnbinds(unbinds + 1);
    }

    @Test
    public void aReceiverHandsDeliveriesToItsHandlerWhoseResponseReachesTheSmsc() throws Exception {
        // A thread-safe list, because the handler may run on a thread other than the test's.
        List<SMPPRequest> handled = new CopyOnWriteArrayList<>();
        ISmppReceiverHandler handler = (connection, request) -> {
            handled.add(request);
            connection.sendResponse(new DeliverSMResp((DeliverSM) request));
        };
        TestSmsc row = new TestSmsc(3, smsc.getPort(), "secret");
        SmppConnectionManagerFactory factory = new SmppConnectionManagerFactory(4);
        factory.UpdateSmppConnectionMgrCache(row.servers(), handler);
        // Waits up to about five seconds until the SMSC has seen the receiver bind before it
        // delivers.
        for (int i = 0; i < 100 && !smsc.hasReceiver(); i++)
            Thread.sleep(50);

        smsc.deliver("4479555", "12345", "reply text".getBytes());
        // The count is checked straight after deliver returns, with no wait.
        assertEquals(1, handled.size());
        assertEquals("4479555", handled.get(0).getSourceAddr());
        assertEquals("reply text", new String(handled.get(0).getMessage()));

        int unbinds = smsc.unbinds.get();
        factory.UpdateSmppConnectionMgrCache(row.changed("secret", ISmppServer.STATUS_INACTIVE).servers(), handler);
        awaitUnbinds(unbinds + 1);
    }
}
