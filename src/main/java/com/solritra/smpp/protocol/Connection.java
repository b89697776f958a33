package com.solritra.smpp.protocol;

import com.solritra.common.lib.CRMBaseThread;
import com.solritra.smpp.SMPPModule;
import com.solritra.smpp.protocol.event.ConnectionObserver;
import com.solritra.smpp.protocol.event.ReceiverExitEvent;
import com.solritra.smpp.protocol.message.Bind;
import com.solritra.smpp.protocol.message.BindResp;
import com.solritra.smpp.protocol.message.EnquireLink;
import com.solritra.smpp.protocol.message.EnquireLinkResp;
import com.solritra.smpp.protocol.message.GenericNack;
import com.solritra.smpp.protocol.message.SMPPPacket;
import com.solritra.smpp.protocol.message.SMPPRequest;
import com.solritra.smpp.protocol.message.SMPPResponse;
import com.solritra.smpp.protocol.message.Unbind;
import com.solritra.smpp.protocol.message.UnbindResp;
import com.solritra.smpp.protocol.util.DefaultSequenceScheme;
import com.solritra.smpp.protocol.util.SequenceNumberScheme;
import com.solritra.smpp.protocol.version.SMPPVersion;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An SMPP session over a socket. bind reads the bind response in both modes; in asynchronous mode
 * a receiver thread then reads every PDU and hands it to the observers, while in synchronous mode
 * sendRequest reads until the request's response.
 */
public class Connection
{
    public static final int UNBOUND = 0;
    public static final int BINDING = 1;
    public static final int BOUND = 2;
    public static final int UNBINDING = 3;

    /** Bind types of bind(). */
    public static final int TRANSMITTER = 1;
    public static final int RECEIVER = 2;
    public static final int TRANSCEIVER = 3;

    private static final int MAX_PDU_LENGTH = 1 << 20;
    private static final int ESME_RINVCMDID = 0x03;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final SequenceNumberScheme sequence = new DefaultSequenceScheme();
    private final CopyOnWriteArrayList<ConnectionObserver> observers = new CopyOnWriteArrayList<ConnectionObserver>();
    private volatile int state = UNBOUND;
    private boolean asynchronous = false;
    /** Bound asynchronously, with the receiver thread not yet started. */
    private boolean receiverPending = false;
    private boolean autoAckLink = false;
    private SMPPVersion version = SMPPVersion.V34;

    public Connection(Socket socket) throws IOException
    {
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = socket.getOutputStream();
    }

    public int getState()
    {
        return state;
    }

    public void setInterfaceVersion(SMPPVersion version)
    {
        this.version = version;
    }

    /**
     * Whether enquire_link requests from the SMSC are answered at once by this layer.
     */
    public void autoAckLink(boolean autoAckLink)
    {
        this.autoAckLink = autoAckLink;
    }

    public void addObserver(ConnectionObserver observer)
    {
        observers.addIfAbsent(observer);
        startReceiver();
    }

    /**
     * Binds and returns the SMSC's answer; a status of 0 leaves the connection bound. In
     * asynchronous mode a bound connection then starts its receiver thread once it has an observer.
     *
     * @param type 1 transmitter, 2 receiver, 3 transceiver
     */
    public BindResp bind(int type, String systemId, String password, String systemType, int ton, int npi,
            String addressRange, boolean async) throws IOException
    {
        if (state != UNBOUND)
            throw new SMPPRuntimeException("Connection is already bound");
        int commandId = type == TRANSMITTER ? SMPPPacket.BIND_TRANSMITTER
                : type == RECEIVER ? SMPPPacket.BIND_RECEIVER
                : type == TRANSCEIVER ? SMPPPacket.BIND_TRANSCEIVER : -1;
        if (commandId < 0)
            throw new SMPPRuntimeException("Unknown bind type " + type);
        Bind request = (Bind) newPacket(commandId);
        request.setLogin(systemId, password, systemType);
        request.setAddressRange(ton, npi, addressRange);
        request.setInterfaceVersion(version.getVersionID());
        asynchronous = async;
        state = BINDING;
        try {
            write(request);
            BindResp response = (BindResp) readResponse(request);
            state = response.getCommandStatus() == 0 ? BOUND : UNBOUND;
            receiverPending = state == BOUND && async;
            startReceiver();
            return response;
        } catch (IOException | RuntimeException e) {
            state = UNBOUND;
            throw e;
        }
    }

    /**
     * Starts the receiver thread when it is pending and there is an observer, so no PDU that
     * arrives after the bind goes unseen.
     */
    private synchronized void startReceiver()
    {
        if (!receiverPending || observers.isEmpty())
            return;
        receiverPending = false;
        new CRMBaseThread("SMPP receiver " + socket.getRemoteSocketAddress()) {
            public void execute() {
                receive();
            }

            protected void handleOutOfMemory(OutOfMemoryError ome) {
                SMPPModule.getInstance().getOutOfMemoryHandler().handle(ome);
            }
        }.start();
    }

    /**
     * A new packet of the command, numbered from this connection's sequence.
     *
     * @throws BadCommandIDException when the id names no PDU known here
     */
    public SMPPPacket newInstance(int commandId) throws BadCommandIDException
    {
        SMPPPacket packet = SMPPPacket.create(commandId);
        if (packet == null)
            throw new BadCommandIDException(commandId);
        packet.setSequenceNum(sequence.nextNumber());
        return packet;
    }

    private SMPPPacket newPacket(int commandId)
    {
        try {
            return newInstance(commandId);
        } catch (BadCommandIDException e) {
            throw new SMPPRuntimeException(e.getMessage());
        }
    }

    /**
     * Writes the request. In asynchronous mode returns null (the response reaches the observers);
     * in synchronous mode reads until its response and returns that.
     *
     * @throws NotBoundException when the connection is not bound
     */
    public SMPPResponse sendRequest(SMPPRequest request) throws IOException
    {
        if (state != BOUND)
            throw new NotBoundException("Connection is not bound: " + request);
        write(request);
        return asynchronous ? null : readResponse(request);
    }

    public void sendResponse(SMPPResponse response) throws IOException
    {
        write(response);
    }

    /**
     * Asks the SMSC to end the session. In synchronous mode the unbind_resp is read, handed to the
     * observers and returned; in asynchronous mode the receiver thread delivers it.
     */
    public SMPPResponse unbind(Unbind request) throws IOException
    {
        if (state != BOUND)
            throw new NotBoundException("Connection is not bound: " + request);
        state = UNBINDING;
        write(request);
        if (asynchronous)
            return null;
        SMPPResponse response = readResponse(request);
        state = UNBOUND;
        for (ConnectionObserver observer : observers)
            observer.packetReceived(this, response);
        return response;
    }

    /**
     * Answers the SMSC's unbind; the connection is unbound.
     */
    public void unbind(UnbindResp response) throws IOException
    {
        state = UNBOUND;
        write(response);
    }

    /**
     * Takes the connection to unbound without waiting for the SMSC.
     */
    public void force_unbind()
    {
        state = UNBOUND;
    }

    /**
     * Closes the socket. The receiver thread, if any, ends on its own and tells the observers.
     */
    public void closeLink() throws IOException
    {
        state = UNBOUND;
        socket.close();
    }

    private void write(SMPPPacket packet) throws IOException
    {
        byte[] bytes = packet.toBytes();
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    /**
     * Reads one PDU; an unknown command is answered with generic_nack and skipped.
     */
    private SMPPPacket read() throws IOException
    {
        while (true) {
            int length = in.readInt();
            if (length < 16 || length > MAX_PDU_LENGTH)
                throw new IOException("Bad SMPP command length " + length);
            byte[] bytes = new byte[length - 4];
            in.readFully(bytes);
            ByteBuffer pdu = ByteBuffer.wrap(bytes);
            int commandId = pdu.getInt();
            SMPPPacket packet = SMPPPacket.create(commandId);
            if (packet == null) {
                pdu.getInt();
                write(new GenericNack(ESME_RINVCMDID, pdu.getInt()));
                continue;
            }
            try {
                packet.readFrom(pdu);
            } catch (BufferUnderflowException | SMPPRuntimeException e) {
                throw new IOException("Malformed SMPP PDU 0x" + Integer.toHexString(commandId));
            }
            if (autoAckLink && packet instanceof EnquireLink)
                write(new EnquireLinkResp((EnquireLink) packet));
            return packet;
        }
    }

    /**
     * Reads until the response to the request; other packets on the way go to the observers.
     */
    private SMPPResponse readResponse(SMPPRequest request) throws IOException
    {
        while (true) {
            SMPPPacket packet = read();
            if (request.qualified(packet))
                return (SMPPResponse) packet;
            for (ConnectionObserver observer : observers)
                observer.packetReceived(this, packet);
        }
    }

    /**
     * The receiver thread: every PDU goes to the observers until the unbind is answered or the
     * link ends. The socket's read time-out is for synchronous reads: here an idle link stays up.
     */
    private void receive()
    {
        ReceiverExitEvent exit;
        try {
            while (true) {
                SMPPPacket packet;
                try {
                    packet = read();
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (packet instanceof UnbindResp)
                    state = UNBOUND;
                for (ConnectionObserver observer : observers)
                    observer.packetReceived(this, packet);
                if (packet instanceof UnbindResp) {
                    exit = new ReceiverExitEvent(ReceiverExitEvent.EXIT, null);
                    break;
                }
            }
        } catch (EOFException e) {
            exit = new ReceiverExitEvent(ReceiverExitEvent.EXCEPTION, new IOException("SMSC closed the connection"));
        } catch (IOException | RuntimeException e) {
            exit = new ReceiverExitEvent(ReceiverExitEvent.EXCEPTION, e);
        }
        state = UNBOUND;
        for (ConnectionObserver observer : observers)
            observer.update(this, exit);
    }

    public String toString()
    {
        return "SMPP connection to " + socket.getRemoteSocketAddress() + " state " + state;
    }
}
