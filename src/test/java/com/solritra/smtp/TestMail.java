/*
 * A one-recipient DMSMessage for the tests: it gives the envelope sender, a single recipient and
 * the body written as US-ASCII bytes, and asks for no encryption until tls() marks it for TLS.
 */
package com.solritra.smtp;

import com.solritra.common.io.CRMOutputStream;
import com.solritra.smtp.dms.DMSMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The host's message row for the tests. */
public class TestMail implements DMSMessage {
    final String from;
    final String[] to;
    final String content;
    Encryption encryption = Encryption.NONE;

    public TestMail(String from, String to, String content) {
        this.from = from;
        this.to = new String[] {to};
        this.content = content;
    }

    /**
     * Returns this so that a new message can be marked inline.
     */
    public TestMail tls() {
        encryption = Encryption.TLS;
        return this;
    }

    public String[] getEnvelopeRecipients() { return to; }
    public String getEnvelopeSender() { return from; }
    public void writeTo(CRMOutputStream out) throws IOException { out.write(content.getBytes(StandardCharsets.US_ASCII)); }
    public Encryption getEncryption() { return encryption; }
    public boolean isFirstSendAttempt() { return true; }
    /**
     * Takes the text after the first '@'. An address without '@' comes back whole, since indexOf's
     * -1 plus 1 is 0.
     */
    public String getDomain() { return to[0].substring(to[0].indexOf('@') + 1); }
}
