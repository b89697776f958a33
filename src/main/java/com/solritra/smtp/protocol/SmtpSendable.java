package com.solritra.smtp.protocol;

import com.solritra.common.io.CRMOutputStream;

import java.io.IOException;

/**
 * A class can implement this interface to indicate it is capable of being sent over SMTP.
 */
public interface SmtpSendable {
  public String[] getEnvelopeRecipients();    // fully qualified recipient email address strings
  public String getEnvelopeSender();          // fully qualified sender email address
  public void writeTo(CRMOutputStream out) throws IOException;
  /**
   * Chooses the transport encryption used when sending this item: none, SSL or TLS.
   */
  public Encryption getEncryption();

  public enum Encryption {NONE, SSL, TLS};
}
