package com.solritra.smtp.protocol;

import com.solritra.TestHost;
import com.solritra.smtp.TestMail;
import com.solritra.stubs.StandInSmtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

public class SmtpSenderTest {
    private static StandInSmtpServer server;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.install();
        server = new StandInSmtpServer("127.0.0.1", 0, false);
        server.refuse("full@rules.test", 552);
        server.refuse("later@rules.test", 450);
        server.refuse("gone@rules.test", 550);
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /**
     * Opens a new session on its own socket; connect must give 0 for a session ready to send.
     */
    private static SmtpSender connected() throws Exception {
        SmtpSender sender = new SmtpSender();
        sender.setTimeout(5);
        assertEquals(0, sender.connect(new Socket(InetAddress.getLoopbackAddress(), server.getPort())));
        return sender;
    }

    @Test
    public void refusedRecipientsMapToTheirResultAndTheSessionGoesOn() throws Exception {
        SmtpSender sender = connected();
        // Each refusal ends only that message: the same session still delivers the ok@ message
        // afterwards.
        assertEquals(5, sender.sendMessage(new TestMail("a@example.org", "full@rules.test", "x\r\n")));
        assertEquals(4, sender.sendMessage(new TestMail("a@example.org", "later@rules.test", "x\r\n")));
        assertEquals(3, sender.sendMessage(new TestMail("a@example.org", "gone@rules.test", "x\r\n")));
        assertEquals("gone@rules.test", sender.getErrorRecipient());
        assertTrue(sender.getLastError(), sender.getLastError().startsWith("550"));
        assertFalse(SmtpSender.isConnectionError(3));
        assertEquals(0, sender.sendMessage(new TestMail("a@example.org", "ok@rules.test", "x\r\n")));
        // reset is true on a live session. close may be called twice, after which reset is false
        // and sendMessage gives 2.
        assertTrue(sender.reset());
        sender.close();
        sender.close();
        assertFalse(sender.reset());
        assertEquals(2, sender.sendMessage(new TestMail("a@example.org", "ok@rules.test", "x\r\n")));
    }

    @Test
    public void linesStartingWithADotAreDoubledOnlyWhenAsked() throws Exception {
        SmtpSender sender = connected();
        // Dot stuffing is on by default, so the ".two" line goes out doubled and the server strips
        // the extra dot. With it off, the body is sent as is, so a pre-doubled line arrives the
        // same way.
        assertEquals(0, sender.sendMessage(new TestMail("a@example.org", "dots@rules.test", "one\r\n.two\r\n")));
        sender.doDotStuffing(false);
        assertEquals(0, sender.sendMessage(new TestMail("a@example.org", "dots@rules.test", "one\r\n..two\r\n")));
        sender.close();
        // The last two messages received belong to this test, which holds while the class's tests
        // run one after another.
        int n = server.received.size();
        assertEquals("one\r\n.two\r\n", new String(server.received.get(n - 2).content, StandardCharsets.US_ASCII));
        assertEquals("one\r\n.two\r\n", new String(server.received.get(n - 1).content, StandardCharsets.US_ASCII));
    }

    @Test
    public void connectionFailuresMapToConnectionErrors() throws Exception {
        SmtpSender noTls = new SmtpSender();
        // Asking for TLS from a server without STARTTLS gives 6 and leaves a session that is
        // neither encrypted nor resettable.
        assertEquals(6, noTls.connectWithEncryption(new Socket(InetAddress.getLoopbackAddress(), server.getPort())));
        assertFalse(noTls.isEncryptedConnection());
        assertFalse(noTls.reset());

        try (ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Plays a server that greets with 554 and then waits for one byte, so the socket stays
            // open while the sender reads the greeting.
            new Thread(() -> {
                try (Socket s = refusing.accept()) {
                    s.getOutputStream().write("554 no service here\r\n".getBytes(StandardCharsets.US_ASCII));
                    s.getInputStream().read();
                } catch (Exception ignore) {
                }
            }).start();
            SmtpSender sender = new SmtpSender();
            assertEquals(1, sender.connect(new Socket(InetAddress.getLoopbackAddress(), refusing.getLocalPort())));
            // The rejecting greeting is kept as the last error, without its CRLF.
            assertEquals("554 no service here", sender.getLastError());
            sender.close();
        }
        assertTrue(SmtpSender.isConnectionError(1) && SmtpSender.isConnectionError(2) && SmtpSender.isConnectionError(6));
    }
}
