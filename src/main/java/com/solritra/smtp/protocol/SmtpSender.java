package com.solritra.smtp.protocol;

import com.solritra.common.io.CRMOutputStream;
import com.solritra.common.logging.ComponentLogger;
import com.solritra.common.logging.ComponentLoggerRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The SMTP client of one session: greeting, EHLO (or HELO), optional STARTTLS, and messages sent
 * with MAIL, RCPT and DATA. Methods return the DMSResult codes: 0 success, 1 permanent connection
 * error, 2 temporary connection error, 3 permanent recipient error, 4 temporary recipient error,
 * 5 semipermanent recipient error (mailbox over quota), 6 TLS error.
 */
public class SmtpSender
{
    public static final int SUCCESS = 0;
    public static final int PERMANENT_CONNECTION_ERROR = 1;
    public static final int TEMPORARY_CONNECTION_ERROR = 2;
    public static final int PERMANENT_RECIPIENT_ERROR = 3;
    public static final int TEMPORARY_RECIPIENT_ERROR = 4;
    public static final int SEMIPERMANENT_RECIPIENT_ERROR = 5;
    public static final int TLS_ERROR = 6;

    private static final int SMTP_PORT = 25;
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 60000;
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static String localHostName = null;

    private final int id = nextId.getAndIncrement();
    private Socket socket = null;
    private InputStream in = null;
    private OutputStream out = null;
    private boolean encrypted = false;
    private boolean dotStuffing = true;
    private int timeoutMs = 0;
    private HashSet<String> extensions = new HashSet<String>();
    private String lastError = null;
    private String errorRecipient = null;
    /** The text of the last reply read. */
    private String reply = null;
    private final AsciiString line = new AsciiString(512);

    public SmtpSender()
    {
    }

    public static boolean isConnectionError(int result)
    {
        return result == PERMANENT_CONNECTION_ERROR || result == TEMPORARY_CONNECTION_ERROR || result == TLS_ERROR;
    }

    /**
     * @param seconds the read time-out; 0 waits for ever
     */
    public void setTimeout(int seconds)
    {
        timeoutMs = seconds * 1000;
        if (socket != null) {
            try {
                socket.setSoTimeout(timeoutMs);
            } catch (IOException e) {
                log("cannot set time-out: " + e);
            }
        }
    }

    /**
     * Whether lines of the content that begin with "." are doubled; on unless turned off.
     */
    public void doDotStuffing(boolean dotStuffing)
    {
        this.dotStuffing = dotStuffing;
    }

    /**
     * Opens the session to port 25 of the address.
     */
    public int connect(InetAddress address)
    {
        Socket s = openSocket(address);
        return s == null ? TEMPORARY_CONNECTION_ERROR : connect(s);
    }

    /**
     * Opens the session over a connected socket: reads the greeting and says EHLO (or HELO).
     */
    public int connect(Socket s)
    {
        try {
            socket = s;
            socket.setSoTimeout(timeoutMs);
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
            int code = readReply();
            if (code / 100 != 2)
                return fail(code / 100 == 5 ? PERMANENT_CONNECTION_ERROR : TEMPORARY_CONNECTION_ERROR);
            return hello();
        } catch (IOException e) {
            return broken(e);
        }
    }

    public int connectWithEncryption(InetAddress address)
    {
        Socket s = openSocket(address);
        return s == null ? TEMPORARY_CONNECTION_ERROR : connectWithEncryption(s);
    }

    /**
     * Opens the session, then upgrades it with STARTTLS and says EHLO again. A server that does
     * not offer or refuses STARTTLS, or a failed handshake, gives 6 and closes the session.
     */
    public int connectWithEncryption(Socket s)
    {
        int result = connect(s);
        if (result != SUCCESS)
            return result;
        try {
            if (!extensions.contains("STARTTLS")) {
                lastError = "the server does not offer STARTTLS";
                close();
                return TLS_ERROR;
            }
            int code = command("STARTTLS");
            if (code != 220) {
                close();
                return TLS_ERROR;
            }
            InetSocketAddress remote = (InetSocketAddress) socket.getRemoteSocketAddress();
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, remote.getHostString(), remote.getPort(), true);
            tls.setSoTimeout(timeoutMs);
            tls.startHandshake();
            socket = tls;
            in = new BufferedInputStream(tls.getInputStream());
            out = new BufferedOutputStream(tls.getOutputStream());
            encrypted = true;
        } catch (IOException e) {
            lastError = "TLS: " + e;
            closeSocket();
            return TLS_ERROR;
        }
        return hello();
    }

    public boolean isEncryptedConnection()
    {
        return encrypted;
    }

    /**
     * Sends one message: MAIL FROM, RCPT TO for each recipient, DATA and the content. A refused
     * recipient ends the transaction with RSET; getErrorRecipient names it.
     */
    public int sendMessage(SmtpSendable message)
    {
        if (socket == null) {
            lastError = "not connected";
            return TEMPORARY_CONNECTION_ERROR;
        }
        errorRecipient = null;
        try {
            int code = command("MAIL FROM:<" + message.getEnvelopeSender() + ">");
            if (code / 100 != 2)
                return refused(code);
            for (String recipient : message.getEnvelopeRecipients()) {
                code = command("RCPT TO:<" + recipient + ">");
                if (code / 100 != 2) {
                    errorRecipient = recipient;
                    return refused(code);
                }
            }
            code = command("DATA");
            if (code != 354)
                return refused(code);
            DataStream data = new DataStream(out, dotStuffing);
            CRMOutputStream content = new CRMOutputStream("SmtpSender", data);
            try {
                message.writeTo(content);
                content.flush();
            } finally {
                content.release();
            }
            if (!data.endsWithLine())
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            code = command(".");
            return code / 100 == 2 ? SUCCESS : refused(code);
        } catch (IOException e) {
            return broken(e);
        }
    }

    /**
     * RSET, the liveness check.
     *
     * @return true when the server answers 250
     */
    public boolean reset()
    {
        if (socket == null)
            return false;
        try {
            return command("RSET") == 250;
        } catch (IOException e) {
            broken(e);
            return false;
        }
    }

    /**
     * QUIT when connected, then closes the socket; a second call does nothing.
     */
    public void close()
    {
        if (socket == null)
            return;
        try {
            command("QUIT");
        } catch (IOException ignore) {
        }
        closeSocket();
    }

    public String getLastError()
    {
        return lastError;
    }

    public String getErrorRecipient()
    {
        return errorRecipient;
    }

    public int getId()
    {
        return id;
    }

    public String toString()
    {
        return "SmtpSender id=" + id + (socket != null ? " to " + socket.getRemoteSocketAddress() : " closed")
                + (encrypted ? " (TLS)" : "");
    }

    private Socket openSocket(InetAddress address)
    {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address, SMTP_PORT), timeoutMs > 0 ? timeoutMs : DEFAULT_CONNECT_TIMEOUT_MS);
            return s;
        } catch (IOException e) {
            lastError = "connect to " + address + ": " + e;
            try {
                s.close();
            } catch (IOException ignore) {
            }
            return null;
        }
    }

    /**
     * EHLO, or HELO when EHLO is refused; EHLO's reply lines after the first name the extensions.
     */
    private int hello()
    {
        try {
            extensions.clear();
            int code = command("EHLO " + getLocalHostName());
            if (code == 250) {
                String[] lines = reply.split("\r?\n");
                for (int i = 1; i < lines.length; i++)
                    if (lines[i].length() > 4)
                        extensions.add(lines[i].substring(4).trim().split(" ")[0].toUpperCase(Locale.ROOT));
                return SUCCESS;
            }
            if (code / 100 == 5)
                code = command("HELO " + getLocalHostName());
            if (code == 250)
                return SUCCESS;
            return fail(code / 100 == 5 ? PERMANENT_CONNECTION_ERROR : TEMPORARY_CONNECTION_ERROR);
        } catch (IOException e) {
            return broken(e);
        }
    }

    /**
     * The result of a refused MAIL, RCPT or DATA; the transaction is reset for the next message.
     */
    private int refused(int code) throws IOException
    {
        lastError = reply;
        if (code == 421)
            return broken(new IOException(reply));
        command("RSET");
        if (code == 552)
            return SEMIPERMANENT_RECIPIENT_ERROR;
        return code / 100 == 5 ? PERMANENT_RECIPIENT_ERROR : TEMPORARY_RECIPIENT_ERROR;
    }

    /**
     * A refused greeting or EHLO/HELO: the session is closed and the result returned.
     */
    private int fail(int result)
    {
        lastError = reply;
        close();
        return result;
    }

    /**
     * A lost connection: the socket is closed and 2 returned.
     */
    private int broken(IOException e)
    {
        lastError = e.toString();
        closeSocket();
        return TEMPORARY_CONNECTION_ERROR;
    }

    private void closeSocket()
    {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
        socket = null;
        in = null;
        out = null;
    }

    private int command(String command) throws IOException
    {
        log("C" + id + ": " + command);
        out.write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return readReply();
    }

    /**
     * Reads one reply, all its lines, and returns its code.
     */
    private int readReply() throws IOException
    {
        StringBuilder text = new StringBuilder();
        while (true) {
            line.clear();
            int c;
            while ((c = in.read()) != '\n') {
                if (c == -1)
                    throw new IOException("connection closed by the server");
                if (c != '\r')
                    line.append((byte) c);
            }
            String l = line.toString();
            if (text.length() > 0)
                text.append('\n');
            text.append(l);
            if (l.length() < 3 || !l.substring(0, 3).matches("\\d{3}"))
                throw new IOException("not an SMTP reply: " + l);
            if (l.length() == 3 || l.charAt(3) != '-') {
                reply = text.toString();
                log("S" + id + ": " + reply);
                return Integer.parseInt(l.substring(0, 3));
            }
        }
    }

    private static synchronized String getLocalHostName()
    {
        if (localHostName == null) {
            try {
                localHostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                localHostName = "localhost";
            }
        }
        return localHostName;
    }

    private static void log(String text)
    {
        ComponentLogger logger = ComponentLoggerRegistry.getComponentLogger("MSDVV");
        if (logger != null && logger.isEnabled())
            logger.println(text);
    }

    /**
     * The content on its way to the socket: doubles a "." at the start of a line when asked, and
     * remembers whether the content ended with CRLF. Closing it leaves the socket open.
     */
    private static final class DataStream extends FilterOutputStream
    {
        private final boolean stuffing;
        private int last = '\n';
        private int beforeLast = '\r';

        DataStream(OutputStream out, boolean stuffing)
        {
            super(out);
            this.stuffing = stuffing;
        }

        public void write(int b) throws IOException
        {
            if (stuffing && b == '.' && last == '\n')
                out.write('.');
            out.write(b);
            beforeLast = last;
            last = b;
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            if (stuffing) {
                for (int i = 0; i < len; i++)
                    write(b[off + i]);
                return;
            }
            out.write(b, off, len);
            if (len >= 2)
                beforeLast = b[off + len - 2];
            else if (len == 1)
                beforeLast = last;
            if (len > 0)
                last = b[off + len - 1];
        }

        boolean endsWithLine()
        {
            return beforeLast == '\r' && last == '\n';
        }

        public void close()
        {
        }
    }
}
