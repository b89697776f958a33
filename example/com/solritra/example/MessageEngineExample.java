/*
 * Runs each messaging job of the library once, in the order a host would set it up. First it
 * registers a console logger per component and answers every module setting from one static map.
 * It also routes escalated errors to standard output and supplies a fixed dump identity. Then it
 * starts local SMTP, DNS and SMSC servers on loopback and sends mail through a relay and directly
 * by MX lookup. It sends and receives an SMS, reads a DSN report and a reply-filter match, prints
 * the counter, thread and stream dumps, and shuts everything down. The nested classes are host
 * rows that the library calls back into.
 */
package com.solritra.example;

import com.solritra.common.CommonModule;
import com.solritra.common.ParameterCallback;
import com.solritra.common.counter.Counter;
import com.solritra.common.dump.DumpInfoProvider;
import com.solritra.common.io.CRMOutputStream;
import com.solritra.common.lib.CRMThreadList;
import com.solritra.common.lib.VArray;
import com.solritra.common.logging.CRMError;
import com.solritra.common.logging.CRMErrorCallback;
import com.solritra.common.logging.ComponentLoggerRegistry;
import com.solritra.common.logging.LoggingModule;
import com.solritra.common.logging.SystemOutComponentLogger;
import com.solritra.common.net.connection.HostPort;
import com.solritra.common.net.dns.MailHostResolver;
import com.solritra.common.receiver.IReplyHandlerMatchInfo;
import com.solritra.common.receiver.ReplyHandler;
import com.solritra.common.regexp.MatchResult;
import com.solritra.smpp.SMPPModule;
import com.solritra.smpp.connection.ISmppMessage;
import com.solritra.smpp.connection.ISmppReceiverHandler;
import com.solritra.smpp.connection.ISmppServer;
import com.solritra.smpp.connection.ISmppSplitType;
import com.solritra.smpp.connection.SmppConnection;
import com.solritra.smpp.connection.SmppConnectionManager;
import com.solritra.smpp.connection.SmppConnectionManagerFactory;
import com.solritra.smpp.connection.SmppHostPort;
import com.solritra.smpp.connection.SmppServerProp;
import com.solritra.smpp.protocol.message.DeliverSM;
import com.solritra.smpp.protocol.message.DeliverSMResp;
import com.solritra.smpp.protocol.message.SMPPRequest;
import com.solritra.smtp.SMTPModule;
import com.solritra.smtp.connection.SmtpConnection;
import com.solritra.smtp.connection.SmtpConnectionManagerFactory;
import com.solritra.smtp.dms.DMSMessage;
import com.solritra.smtp.dms.DomainCache;
import com.solritra.smtp.receiver.DSNBounce;
import com.solritra.smtp.receiver.ISMTPReceivedMessage;
import com.solritra.stubs.StandInDnsServer;
import com.solritra.stubs.StandInSmsc;
import com.solritra.stubs.StandInSmtpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Uses the library the way a host does: loggers, settings, an error callback and dump info, then
 * one run of each job against the stand-ins in stubs/ on loopback.
 */
public class MessageEngineExample {

    /** The host's settings, as the modules ask for them. */
    static final HashMap<String, Object> settings = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // 1. The host's part: loggers, settings, error callback, dump info.
        for (String component : new String[] {"CN", "CNV", "MRV", "MRVV", "MS", "MSD", "MSDV", "MSDVV", "RT",
                "SMPP", "SMPPV", "SR", "SRVV", "SS", "SSV", "SSVV"})
            ComponentLoggerRegistry.addComponentLogger(new SystemOutComponentLogger(component, component));
        // Keys are the component prefix, a dot and the setting name; any name not put here is
        // answered with null by the callback below.
        settings.put("CN.IntervalToRecheckSocketForErrors", 60);
        settings.put("MS.SmtpReadTimeOutSeconds", 30);
        settings.put("MS.CheckTimeOutPeriod", 60);
        settings.put("MS.MaxFetchConnection", 2);
        settings.put("MSD.SmtpRetryReadTimeOutSeconds", 30);
        settings.put("MSD.MessagesPerConnection", 100);
        settings.put("MSD.MaximumConnectionsPerDomain", 2);
        settings.put("MSD.ConnectionCacheSize", 2);
        settings.put("MSD.WarningMaxDomainFailures", 10);
        settings.put("MSD.DomainDisableMinutes", 5);
        settings.put("MSD.DomainDisableMaxMinutes", 60);
        settings.put("MSD.DomainDisableFailures", 3);
        settings.put("SS.SmppMaxUnackedRequestQueue", 10);
        // Unlike its neighbours this value is stored as a Long, and the module receives exactly
        // that object because getSysParamValue ignores the kind it is asked for.
        settings.put("SS.SmppResponseTimeOutSeconds", 30000L);
        settings.put("SS.SmppEnableSendSync", Boolean.FALSE);
        ParameterCallback parameters = new ParameterCallback() {
            public Object getSysParamValue(String name, String kind) { return settings.get(name); }
            // Every setting shares the map itself as its lock.
            public Object getParameterLock(String name) { return settings; }
            public void registerImmutableCached(String name) { }
        };
        // All three modules get the same callback, so they read one map, and all of this happens
        // before any connection factory is built below.
        CommonModule.getInstance().setParameterCallback(parameters);
        SMTPModule.getInstance().setParameterCallback(parameters);
        SMPPModule.getInstance().setParameterCallback(parameters);
        LoggingModule.getInstance().setCRMErrorCallback(new CRMErrorCallback() {
            public String getErrorName(int errorType) { return "ERROR-" + errorType; }
            public void addContext(CRMError error) { }
            // CRMError.escalate calls addContext (a no-op here) and then this method, so an
            // escalated error of type 3 with message "x" prints as "ESCALATED CRMError 3: x".
            public void escalateError(CRMError error) { System.out.println("ESCALATED " + error); }
        });
        CommonModule.getInstance().setDumpInfoProvider(new DumpInfoProvider() {
            public int getNodeId() { return 1; }
            public int getVMId() { return 1; }
            public String getHostName(int nodeId, long... deplIds) { return "example"; }
            public String getComponentName(int nodeId, int vmId, long... deplIds) { return "host"; }
        });

        // The stand-ins: DNS, the SMTP relay, the domain's mail host on 127.0.0.2:25, the SMSC.
        StandInSmtpServer relay = new StandInSmtpServer("127.0.0.1", 0, false);
        // This address and port match the A record for the MX host below, so direct delivery to
        // example.test reaches this server.
        StandInSmtpServer mailHost = new StandInSmtpServer("127.0.0.2", 25, false);
        StandInDnsServer dns = new StandInDnsServer()
                .addMX("example.test", 10, "mx.example.test").addA("mx.example.test", "127.0.0.2");
        // The property has to be set before the first MailHostResolver lookup in step 2.
        System.setProperty(MailHostResolver.SERVERS_PROPERTY, dns.getServer());
        StandInSmsc smsc = new StandInSmsc("esme", "secret");

        // 1. A message through the SMTP relay.
        SmtpConnectionManagerFactory smtp = new SmtpConnectionManagerFactory(4);
        VArray<HostPort> relays = new VArray<>();
        // The relay was created with port 0, so the port it actually reports is read back here.
        relays.addElement(new HostPort("127.0.0.1", relay.getPort(), 1));
        SmtpConnection connection = (SmtpConnection) smtp.fetchConnection("relay", relays, true, false);
        // Mail.writeTo writes through a CRMOutputStream, so these bytes are counted in the stream
        // stats printed in step 5.
        int sent = connection.sendMessage(new Mail("user@example.test", "Subject: hello\r\n\r\nvia the relay\r\n"));
        connection.yieldConnection();
        result("1. relay: result " + sent + ", the relay holds " + relay.received.size() + " message(s)");

        // 2. A message delivered directly to the domain's mail host, found through DNS.
        DomainCache domains = new DomainCache(10);
        // Java evaluates the concatenation left to right: the MX lookup runs first, then the send,
        // and only then is the mail host's count read.
        result("2. direct: mail hosts " + MailHostResolver.getMailHosts("example.test").getElements().nextMailHost()
                + ", " + domains.get("example.test").sendMessage(new Mail("user@example.test", "Subject: direct\r\n\r\nhello\r\n"))
                + ", the mail host holds " + mailHost.received.size() + " message(s)");

        // 3. An SMS sent, and one received through a receive handler.
        SmppConnectionManagerFactory smpp = new SmppConnectionManagerFactory(4);
        // Id 1 is both the map key built by servers and the id passed to fetchConnection two lines
        // down.
        HashMap<Long, SmppServerProp> servers = servers(new Smsc(1, smsc.getPort(), ISmppServer.STATUS_ACTIVE));
        // A null handler is passed, so this factory is used only for sending.
        smpp.UpdateSmppConnectionMgrCache(servers, null);
        SmppConnection sms = (SmppConnection) smpp.fetchConnection(1, true, false);
        SMPPRequest submit = sms.sendMessageAsynchronously(new Sms(), (byte) 1, (byte) 0, (byte) 1,
                "hello by SMS".getBytes(StandardCharsets.US_ASCII), ISmppSplitType.SMPP_SPLIT_TYPE_SIMPLE);
        // waitForResponse blocks until the submit's response arrives, and the message id is read
        // from that response.
        result("3. SMS sent, message id " + submit.waitForResponse().getMessageId());
        sms.yieldConnection();

        // A CopyOnWriteArrayList makes adds from whichever thread runs the handler visible when
        // main prints the list.
        CopyOnWriteArrayList<String> receivedSms = new CopyOnWriteArrayList<>();
        ISmppReceiverHandler handler = (receiver, request) -> {
            receivedSms.add(request.getSourceAddr() + ": " + new String(request.getMessage(), StandardCharsets.US_ASCII));
            // The cast assumes that each request reaching this handler is a DeliverSM; the
            // response is built from it.
            receiver.sendResponse(new DeliverSMResp((DeliverSM) request));
        };
        SmppConnectionManagerFactory smppReceive = new SmppConnectionManagerFactory(4);
        // A separate factory under id 2 is the one that carries the receive handler.
        HashMap<Long, SmppServerProp> receivers = servers(new Smsc(2, smsc.getPort(), ISmppServer.STATUS_ACTIVE));
        smppReceive.UpdateSmppConnectionMgrCache(receivers, handler);
        // Polls at most 100 times 50 ms, about 5 seconds, and goes on to deliver even if no
        // receiver has bound by then.
        for (int i = 0; i < 100 && !smsc.hasReceiver(); i++)
            Thread.sleep(50);
        smsc.deliver("4479555", "12345", "a reply by SMS".getBytes(StandardCharsets.US_ASCII));
        result("3. SMS received by the handler: " + receivedSms);

        // 4. A DSN report read by DSNBounce, and a reply matched by a reply filter.
        Reply bounce = new Reply("Final-Recipient: rfc822; gone@example.test\r\nAction: failed\r\nStatus: 5.1.1\r\n");
        // The flags and status printed next are whatever isApplicable stored through Reply's
        // setters; before that call they are false and null.
        boolean handled = new DSNBounce().isApplicable(bounce);
        result("4. DSN: handled " + handled + ", failed " + bounce.getDSNActionFailed() + ", permanent "
                + bounce.getDSNPermanentFailure() + ", status " + bounce.getBouncedError());
        // The instance initializer of the anonymous subclass fills the inherited messageFilters
        // from the filter text.
        ReplyHandler filters = new ReplyHandler() {
            { messageFilters = createFilters("subject~^out of (\\w+);body(200)~unsubscribe"); }
        };
        // With a null report, getReportBody returns null; this reply is matched only through
        // getFieldToMatch.
        Reply autoReply = new Reply(null);
        result("4. reply filter: matched " + filters.isApplicable(autoReply) + ", group 1 = "
                + autoReply.getMatchResult().group(1));

        // 5. The counter list dump and the thread list dump.
        result("5. counters:\n" + Counter.getCounterListDump().getText());
        result("5. threads:\n" + CRMThreadList.getInstance().getDump().getText());
        result("5. output streams: " + CRMOutputStream.getReportAll());

        // Teardown marks each SMSC row inactive under its same id, passing the receive handler
        // again for the second factory, and only then closes the servers.
        smtp.shutdown(null);
        smpp.UpdateSmppConnectionMgrCache(servers(new Smsc(1, smsc.getPort(), ISmppServer.STATUS_INACTIVE)), null);
        smppReceive.UpdateSmppConnectionMgrCache(servers(new Smsc(2, smsc.getPort(), ISmppServer.STATUS_INACTIVE)), handler);
        relay.close();
        mailHost.close();
        dns.close();
        smsc.close();
        result("done");
        // Exits the VM even if library threads are still running.
        System.exit(0);
    }

    private static void result(String line) {
        System.out.println("==> " + line);
    }

    private static HashMap<Long, SmppServerProp> servers(Smsc row) {
        HashMap<Long, SmppServerProp> servers = new HashMap<>();
        // A one-entry map keyed by the row's id, in the form UpdateSmppConnectionMgrCache takes.
        servers.put(row.getID(), new SmppServerProp(new SmppHostPort(row), new HashMap<>(), null, new HashMap<>(), null));
        return servers;
    }

    /** A mail row of the host. */
    static class Mail implements DMSMessage {
        final String to;
        final String content;

        Mail(String to, String content) {
            this.to = to;
            this.content = content;
        }

        public String[] getEnvelopeRecipients() { return new String[] {to}; }
        public String getEnvelopeSender() { return "app@example.org"; }
        public void writeTo(CRMOutputStream out) throws IOException { out.write(content.getBytes(StandardCharsets.US_ASCII)); }
        public Encryption getEncryption() { return Encryption.NONE; }
        public boolean isFirstSendAttempt() { return true; }
        public String getDomain() { return to.substring(to.indexOf('@') + 1); }
    }

    /** An SMSC row of the host. */
    static class Smsc implements ISmppServer {
        final long id;
        final int port;
        final int status;
        final Date updated = new Date();

        /**
         * The updated field is initialized before this body runs, so the sleep follows the date,
         * and the next Smsc built gets a date at least 5 ms later.
         */
        Smsc(long id, int port, int status) throws InterruptedException {
            Thread.sleep(5);
            this.id = id;
            this.port = port;
            this.status = status;
        }

        public String getHostName() { return "127.0.0.1"; }
        public int getServerPort() { return port; }
        public int getMaxConnAllowed() { return 1; }
        public long getID() { return id; }
        public String getLoginName() { return "esme"; }
        public String getPassword() { return "secret"; }
        public boolean isDeleted() { return false; }
        public int getStatus() { return status; }
        public Date getUpdateDate() { return updated; }
        public int getBindTON() { return VALUE_NOT_SET; }
        public int getBindNPI() { return VALUE_NOT_SET; }
        public int getSmppVersion() { return 0x34; }
        public String getSystemType() { return ""; }
        public String getAddressRange() { return ""; }
        public int getEnqInterval() { return 0; }
        public int getNumMsgsPerSec() { return 0; }
        public String getName() { return "stand-in SMSC"; }
    }

    /** An SMS row of the host. */
    static class Sms implements ISmppMessage {
        public int getSmppMsgMode() { return 1; }

        /**
         * Fixed source and destination; the text bytes and esmClass come from the caller
         * unchanged.
         */
        public void fillOutSubmitPDU(SMPPRequest request, SmppConnectionManager manager, byte[] bytes, int esmClass) {
            request.setSource(0, 0, "12345");
            request.setDestination(1, 1, "4479001");
            request.setEsmClass(esmClass);
            request.setMessage(bytes);
        }
    }

    /** A received mail of the host, with a DSN report or with fields for the reply filters. */
    static class Reply implements ISMTPReceivedMessage, IReplyHandlerMatchInfo {
        final String report;
        boolean failed, permanent;
        String keyMatch, bouncedError;
        MatchResult matchResult;

        Reply(String report) {
            this.report = report;
        }

        /**
         * A fresh stream is made on each call, so a second read starts again at the first byte.
         */
        public InputStream getReportBody() { return report == null ? null : new ByteArrayInputStream(report.getBytes(StandardCharsets.US_ASCII)); }
        public boolean getDSNActionFailed() { return failed; }
        public void setDSNActionFailed(boolean flag) { failed = flag; }
        public boolean getDSNPermanentFailure() { return permanent; }
        public void setDSNPermanentFailure(boolean flag) { permanent = flag; }
        public String getDSNKeyMatch() { return keyMatch; }
        public void setDSNKeyMatch(String m) { keyMatch = m; }
        public String getBouncedError() { return bouncedError; }
        public void setBouncedError(String e) { bouncedError = e; }
        public void setMatchResult(MatchResult result) { matchResult = result; }
        public MatchResult getMatchResult() { return matchResult; }
        /**
         * Only "subject" has a value here; any other field yields null.
         */
        public String getFieldToMatch(String field) { return field.equals("subject") ? "Out of office until Monday" : null; }
    }
}
