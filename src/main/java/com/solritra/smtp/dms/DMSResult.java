/*
 * Carries a numeric outcome code and a message for one delivery attempt, and the predicates sort
 * codes into permanent, temporary, connection, recipient, DNS, TLS and quota classes. A code can
 * fall in several classes: PERMANENT_DNS_ERROR is both permanent and a connection error.
 */
package com.solritra.smtp.dms;

import com.solritra.common.lib.CRMObject;

/**
 * Encapsulates the result of a DMS operation
 */
final public class DMSResult extends CRMObject {
  static public final int SUCCESS = 0;
  static public final int PERMANENT_CONNECTION_ERROR = 1;
  static public final int TEMPORARY_CONNECTION_ERROR = 2;
  static public final int PERMANENT_RECIPIENT_ERROR = 3;
  static public final int TEMPORARY_RECIPIENT_ERROR = 4;
  /**
   * Counted as permanent by isPermanentError, never as temporary, though it is still a recipient
   * error.
   */
  static public final int SEMIPERMANENT_RECIPIENT_ERROR = 5;
  static public final int TLS_CONNECTION_ERROR = 6;
  static public final int PERMANENT_DNS_ERROR = 100; 
  static public final int DOMAIN_HOURLY_QUOTA_RECHEAD = 200;  // domain reached the MaxMessagesPerHour limit
   
  /**
   * Shared instance that Domain.sendMessage returns on every success instead of allocating a new
   * result.
   */
  static public final DMSResult RESULT_SUCCESS = new DMSResult(SUCCESS, "Operation successful");

  private int result;
  private String errorMessage;

  public DMSResult(int result, String errorMessage) {
    this.result = result;
    this.errorMessage = errorMessage;
  }

  public boolean isSuccess() {
    return result == SUCCESS;
  }

  /**
   * DOMAIN_HOURLY_QUOTA_RECHEAD and any unlisted code are neither permanent nor temporary, so a
   * caller checking only these two predicates sees neither.
   */
  public boolean isPermanentError() {
    return result == PERMANENT_CONNECTION_ERROR || result == PERMANENT_DNS_ERROR ||
            result == PERMANENT_RECIPIENT_ERROR || result == SEMIPERMANENT_RECIPIENT_ERROR || result == TLS_CONNECTION_ERROR;
  }

  public boolean isTemporaryError() {
    return result == TEMPORARY_CONNECTION_ERROR || result == TEMPORARY_RECIPIENT_ERROR;
  }

  /**
   * TLS failures count as both connection and permanent errors.
   */
  public boolean isConnectionError() {
    return result == PERMANENT_CONNECTION_ERROR || result == PERMANENT_DNS_ERROR ||
            result == TEMPORARY_CONNECTION_ERROR || result == TLS_CONNECTION_ERROR;
  }

  public boolean isRecipientError() {
    return result == PERMANENT_RECIPIENT_ERROR ||
            result == SEMIPERMANENT_RECIPIENT_ERROR ||
            result == TEMPORARY_RECIPIENT_ERROR;
  }
  
  public boolean isDnsError() {
    return result == PERMANENT_DNS_ERROR;
  }
  
  public boolean isQuotaReachedError() {
    return result == DOMAIN_HOURLY_QUOTA_RECHEAD;
  }
  
  public boolean isTlsError() {
    return result == TLS_CONNECTION_ERROR;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String toString() {
    return "Result=" + result + ", Message=" + errorMessage;
  }
}
