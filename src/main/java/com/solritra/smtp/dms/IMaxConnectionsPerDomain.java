/*
 * Supplies a per-domain connection limit, handed to each new Domain.
 */
package com.solritra.smtp.dms;

public interface IMaxConnectionsPerDomain {
  public int getMaxConnections(String domain);
}
