package com.solritra.smpp.connection;

import com.solritra.smpp.protocol.SMPPRuntimeException;
import com.solritra.smpp.protocol.message.SMPPRequest;
import com.solritra.smpp.protocol.message.tlv.Tag;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The host's rows for the tests: an SMSC (ISmppServer) and a message (ISmppMessage). */
public class TestSmsc implements ISmppServer {
    final long id;
    final int port;
    String password;
    /**
     * changed sets this field to switch a row to inactive.
     */
    int status = STATUS_ACTIVE;
    Date updated = new Date();
    /**
     * Sender rows keyed by id; tests add to this map and set sendersUpdated before building a new
     * map of rows.
     */
    final HashMap<Long, ISmppSender> senders = new HashMap<>();
    Date sendersUpdated = null;

    TestSmsc(long id, int port, String password) {
        this.id = id;
        this.port = port;
        this.password = password;
    }

    /** The rows as UpdateSmppConnectionMgrCache takes them, with one TLV row. */
    HashMap<Long, SmppServerProp> servers() {
        HashMap<Long, SmppTLVObject> tlvs = new HashMap<>();
        // A string TLV with tag 0x1401, length 1 to 20 and value "campaign"; the tests find it at
        // 0x1401 in what the SMSC received.
        tlvs.put(0x1401L, new SmppTLVObject(ISmppTLV.TLV_TYPE_STRING, 1, 20, "campaign"));
        HashMap<Long, SmppServerProp> servers = new HashMap<>();
        // The row date is taken afresh on each call.
        servers.put(id, new SmppServerProp(new SmppHostPort(this), senders, sendersUpdated, tlvs, new Date()));
        return servers;
    }

    /** A later row with another password or status. */
    TestSmsc changed(String password, int status) throws InterruptedException {
        // Sleeping 5 ms ensures that the new row's updated date, set as the row is built, is later
        // than this row's; Date's millisecond resolution would not guarantee that otherwise.
        Thread.sleep(5);
        TestSmsc row = new TestSmsc(id, port, password);
        row.status = status;
        return row;
    }

    public String getHostName() { return "127.0.0.1"; }
    public int getServerPort() { return port; }
    public int getMaxConnAllowed() { return 1; }
    public long getID() { return id; }
    public String getLoginName() { return "esme"; }
    public String getPassword() { return password; }
    public boolean isDeleted() { return false; }
    public int getStatus() { return status; }
    public Date getUpdateDate() { return updated; }
    /**
     * TON and NPI are left unset.
     */
    public int getBindTON() { return VALUE_NOT_SET; }
    public int getBindNPI() { return VALUE_NOT_SET; }
    public int getSmppVersion() { return 0x34; }
    public String getSystemType() { return ""; }
    public String getAddressRange() { return ""; }
    public int getEnqInterval() { return 0; }
    public int getNumMsgsPerSec() { return 0; }
    public String getName() { return "stand-in " + id; }

    static class Sms implements ISmppMessage {
        final int mode;
        final String destination;

        Sms(int mode, String destination) {
            this.mode = mode;
            this.destination = destination;
        }

        public int getSmppMsgMode() { return mode; }

        public void fillOutSubmitPDU(SMPPRequest request, SmppConnectionManager manager, byte[] bytes, int esmClass) {
            request.setSource(0, 0, "12345");
            // The source uses TON 0 and NPI 0 with "12345"; the destination uses TON 1 and NPI 1.
            request.setDestination(1, 1, destination);
            request.setEsmClass(esmClass);
            request.setMessage(bytes);
            try {
                // Each TLV from the manager becomes an optional parameter, with its key taken as a
                // Tag; any failure is rethrown as an SMPPRuntimeException carrying the same
                // message.
                Map<?, ?> tlvs = manager.getTLVParams();
                for (Map.Entry<?, ?> tlv : tlvs.entrySet())
                    request.setOptionalParameter((Tag) tlv.getKey(), tlv.getValue());
            } catch (Exception e) {
                throw new SMPPRuntimeException(e.getMessage());
            }
        }
    }
}
