/*
 * Stands in for an SMSC with one fixed account, in-memory storage and counter-made message ids;
 * each accepted connection is bound on its own daemon thread.
 */
package com.solritra.stubs;

import org.jsmpp.SMPPConstant;
import org.jsmpp.bean.AbstractSmCommand;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.BroadcastSm;
import org.jsmpp.bean.CancelBroadcastSm;
import org.jsmpp.bean.CancelSm;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.QueryBroadcastSm;
import org.jsmpp.bean.QuerySm;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.ReplaceSm;
import org.jsmpp.bean.SubmitMulti;
import org.jsmpp.bean.SubmitSm;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.extra.SessionState;
import org.jsmpp.session.BindRequest;
import org.jsmpp.session.BroadcastSmResult;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.QueryBroadcastSmResult;
import org.jsmpp.session.QuerySmResult;
import org.jsmpp.session.SMPPServerSession;
import org.jsmpp.session.SMPPServerSessionListener;
import org.jsmpp.session.ServerMessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.session.SubmitMultiResult;
import org.jsmpp.session.SubmitSmResult;
import org.jsmpp.session.connection.ServerConnection;
import org.jsmpp.session.connection.ServerConnectionFactory;
import org.jsmpp.session.connection.socket.ServerSocketConnection;
import org.jsmpp.util.MessageId;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN SMSC for the tests and the example, not part of the library. Built on jsmpp, it listens
 * on a loopback port, accepts transmitter and receiver binds for one system id and password
 * (others get a bind error), answers submit_sm and data_sm with a message id and keeps what it
 * received, answers enquire_link and unbind, and sends deliver_sm to a bound receiver.
 */
public class StandInSmsc implements Closeable {

    /** One submit_sm or data_sm as the stand-in read it. */
    public static class Received {
        public final String source;
        public final String destination;
        public final int esmClass;
        public final int dataCoding;
        public final byte[] message;
        public final Map<Integer, byte[]> tlvs = new HashMap<>();
        public final String messageId;

        Received(AbstractSmCommand request, byte[] message, String messageId) {
            source = request.getSourceAddr();
            destination = request.getDestAddress();
            esmClass = request.getEsmClass() & 0xFF;
            dataCoding = request.getDataCoding() & 0xFF;
            this.message = message;
            this.messageId = messageId;
            if (request.getOptionalParameters() != null)
                for (OptionalParameter p : request.getOptionalParameters()) {
                    byte[] wire = p.serialize();
                    tlvs.put(p.tag & 0xFFFF, Arrays.copyOfRange(wire, 4, wire.length));
                }
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    /** Unbinds the stand-in answered. */
    public final AtomicInteger unbinds = new AtomicInteger();
    private final List<SMPPServerSession> receivers = new CopyOnWriteArrayList<>();
    /**
     * Message ids are this counter in hex: the first is "1000", the next "1001".
     */
    private final AtomicInteger nextMessageId = new AtomicInteger(0x1000);
    private final SMPPServerSessionListener listener;
    private final String systemId;
    private final String password;
    private volatile ServerSocket serverSocket;
    private volatile boolean closed = false;

    public StandInSmsc(String systemId, String password) throws IOException {
        this.systemId = systemId;
        this.password = password;
        listener = new SMPPServerSessionListener(0, new ServerConnectionFactory() {
            public ServerConnection listen(int port) throws IOException {
                return listen(port, 0, 50);
            }

            public ServerConnection listen(int port, int timeout) throws IOException {
                return listen(port, timeout, 50);
            }

            public ServerConnection listen(int port, int timeout, int backlog) throws IOException {
                serverSocket = new ServerSocket(port, backlog, InetAddress.getLoopbackAddress());
                serverSocket.setSoTimeout(timeout);
                return new ServerSocketConnection(serverSocket);
            }
        });
        listener.setMessageReceiverListener(new Receiver());
        listener.setSessionStateListener((newState, oldState, source) -> {
            if (newState == SessionState.UNBOUND && oldState.isBound())
                unbinds.incrementAndGet();
        });
        Thread acceptor = new Thread(this::accept, "stand-in SMSC");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        while (!closed) {
            try {
                SMPPServerSession session = listener.accept();
                Thread binder = new Thread(() -> bind(session), "stand-in SMSC bind");
                binder.setDaemon(true);
                binder.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void bind(SMPPServerSession session) {
        try {
            // A session that sends no bind within 5000 ms is closed.
            BindRequest request = session.waitForBind(5000);
            if (systemId.equals(request.getSystemId()) && password.equals(request.getPassword())) {
                request.accept("standin");
                // Every bind other than a transmitter bind, transceiver included, is kept as a
                // receiver for deliver.
                if (request.getBindType() != BindType.BIND_TX)
                    receivers.add(session);
            } else {
                // A wrong system id gets the same invalid-password status as a wrong password,
                // although SMPP also defines a separate invalid-system-id status.
                request.reject(SMPPConstant.STAT_ESME_RINVPASWD);
            }
        } catch (Exception e) {
            session.close();
        }
    }

    /** Whether a receiver is bound now. */
    public boolean hasReceiver() {
        return receivers.stream().anyMatch(s -> s.getSessionState().isReceivable());
    }

    /**
     * Sends a deliver_sm to a bound receiver and returns when its deliver_sm_resp has come back.
     */
    public void deliver(String source, String destination, byte[] message) throws Exception {
        SMPPServerSession session = receivers.stream().filter(s -> s.getSessionState().isReceivable())
                .findFirst().orElseThrow(() -> new IllegalStateException("no receiver bound"));
        // Sends an empty service type, unknown numbering, and default ESM class, registered
        // delivery and data coding; only source, destination and body come from the caller.
        session.deliverShortMessage("", TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, source,
                TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, destination, new ESMClass(), (byte) 0,
                (byte) 0, new RegisteredDelivery(), new GeneralDataCoding(), message);
    }

    private String keep(AbstractSmCommand request, byte[] message) {
        String id = Integer.toHexString(nextMessageId.getAndIncrement());
        received.add(new Received(request, message, id));
        return id;
    }

    private class Receiver implements ServerMessageReceiverListener {
        public SubmitSmResult onAcceptSubmitSm(SubmitSm submitSm, SMPPServerSession source) throws ProcessRequestException {
            try {
                return new SubmitSmResult(new MessageId(keep(submitSm, submitSm.getShortMessage())), new OptionalParameter[0]);
            } catch (Exception e) {
                throw new ProcessRequestException(e.toString(), SMPPConstant.STAT_ESME_RSYSERR);
            }
        }

        public DataSmResult onAcceptDataSm(DataSm dataSm, Session source) throws ProcessRequestException {
            OptionalParameter payload = dataSm.getOptionalParameter((short) 0x0424);
            // A data_sm without that optional parameter is still accepted and kept with an empty
            // message.
            byte[] wire = payload == null ? new byte[4] : payload.serialize();
            try {
                return new DataSmResult(new MessageId(keep(dataSm, Arrays.copyOfRange(wire, 4, wire.length))), new OptionalParameter[0]);
            } catch (Exception e) {
                throw new ProcessRequestException(e.toString(), SMPPConstant.STAT_ESME_RSYSERR);
            }
        }

        public SubmitMultiResult onAcceptSubmitMulti(SubmitMulti submitMulti, SMPPServerSession source) throws ProcessRequestException {
            throw unsupported();
        }

        public QuerySmResult onAcceptQuerySm(QuerySm querySm, SMPPServerSession source) throws ProcessRequestException {
            throw unsupported();
        }

        public void onAcceptReplaceSm(ReplaceSm replaceSm, SMPPServerSession source) throws ProcessRequestException {
            throw unsupported();
        }

        public void onAcceptCancelSm(CancelSm cancelSm, SMPPServerSession source) throws ProcessRequestException {
            throw unsupported();
        }

        public BroadcastSmResult onAcceptBroadcastSm(BroadcastSm broadcastSm, SMPPServerSession source) throws ProcessRequestException {
            throw unsupported();
        }

        public void onAcceptCancelBroadcastSm(CancelBroadcastSm cancelBroadcastSm, SMPPServerSession source) throws ProcessRequestException {
            throw unsupported();
        }

        public QueryBroadcastSmResult onAcceptQueryBroadcastSm(QueryBroadcastSm queryBroadcastSm, SMPPServerSession source) throws ProcessRequestException {
            throw unsupported();
        }

        /**
         * Every other operation is answered with an invalid-command-id status, so these SMPP
         * operations always fail here.
         */
        private ProcessRequestException unsupported() {
            return new ProcessRequestException("not supported by the stand-in", SMPPConstant.STAT_ESME_RINVCMDID);
        }
    }

    public void close() {
        closed = true;
        try {
            listener.close();
        } catch (IOException ignore) {
        }
    }
}
