package com.solritra.stubs;

import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN SMTP SERVER for the tests and the example, not part of the library. Built on
 * SubEthaSMTP, it binds a loopback address and port, keeps every message it accepts, can offer
 * STARTTLS with the keystore stubs/standin-tls.p12, and can refuse given recipients.
 */
public class StandInSmtpServer implements Closeable {
    public static final String KEYSTORE = "stubs/standin-tls.p12";
    public static final String PASSWORD = "changeit";

    /** One accepted message. */
    public static class Received {
        public final String from;
        public final List<String> to = new ArrayList<>();
        public byte[] content;

        Received(String from) {
            this.from = from;
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> refusals = new ConcurrentHashMap<>();
    private final SMTPServer server;

    /** Makes the JVM's default TLS client trust the stand-in's certificate. */
    public static void trustStandIn() {
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * @param port 0 for any free port
     */
    public StandInSmtpServer(String address, int port, boolean startTls) throws Exception {
        SMTPServer.Builder builder = SMTPServer.port(port)
                .bindAddress(InetAddress.getByName(address))
                .hostName("standin.smtp")
                .insertReceivedHeaders(false)
                .messageHandlerFactory(context -> new Handler());
        if (startTls)
            builder.enableTLS().startTlsSocketFactory(tlsContext(), false);
        server = builder.build();
        server.start();
    }

    private static SSLContext tlsContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public int getPort() {
        return server.getPortAllocated();
    }

    /** Answers RCPT TO for this recipient with the code (a 4xx or 5xx). */
    public void refuse(String recipient, int code) {
        refusals.put(recipient.toLowerCase(), code);
    }

    private class Handler implements MessageHandler {
        private Received message;

        public void from(String from) {
            message = new Received(from);
        }

        public void recipient(String recipient) throws RejectException {
            Integer code = refusals.get(recipient.toLowerCase());
            if (code != null)
                throw new RejectException(code, "<" + recipient + "> refused by the stand-in");
            message.to.add(recipient);
        }

        public String data(InputStream data) throws IOException {
            message.content = data.readAllBytes();
            received.add(message);
            return null;
        }

        public void done() {
        }
    }

    public void close() {
        server.stop();
    }
}
