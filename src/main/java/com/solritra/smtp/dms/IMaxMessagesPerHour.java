/*
 * Supplies each domain's hourly quota; zero or less disables it.
 */
package com.solritra.smtp.dms;

public interface IMaxMessagesPerHour {
  public int getMaxMessagesPerHour(String domain);
}
