/*
 * Keeps one bound SMPP transmitter session over a pooled socket and queues outgoing requests for
 * it. The constructor starts a sender thread that takes requests from the shared unackedList,
 * writes a clone of each, and leaves the original queued until packetReceived matches a response
 * to it or its discard time passes. connect must succeed before anything is sent: it creates the
 * protocol connection, binds, registers this object as observer and starts the EnquireThread
 * keep-alive. close sets exiting, which stops both threads, answers every pending request with no
 * response and drops the link; exiting is never cleared, so a closed instance does not send again.
 */
package com.solritra.smpp.connection;

import com.solritra.common.ParameterCallback;
import com.solritra.common.counter.Counter;
import com.solritra.common.lib.CRMBaseThread;
import com.solritra.common.lib.CRMTime;
import com.solritra.common.lib.List;
import com.solritra.common.lib.Util;
import com.solritra.common.logging.CRMError;
import com.solritra.common.logging.ComponentLoggerRegistry;
import com.solritra.common.net.connection.SocketConnection;
import com.solritra.smpp.SMPPModule;
import com.solritra.smpp.protocol.BadCommandIDException;
import com.solritra.smpp.protocol.Connection;
import com.solritra.smpp.protocol.NotBoundException;
import com.solritra.smpp.protocol.SMPPRuntimeException;
import com.solritra.smpp.protocol.event.ConnectionObserver;
import com.solritra.smpp.protocol.event.ReceiverExitEvent;
import com.solritra.smpp.protocol.event.SMPPEvent;
import com.solritra.smpp.protocol.message.BindResp;
import com.solritra.smpp.protocol.message.DataSM;
import com.solritra.smpp.protocol.message.EnquireLink;
import com.solritra.smpp.protocol.message.SMPPPacket;
import com.solritra.smpp.protocol.message.SMPPRequest;
import com.solritra.smpp.protocol.message.SMPPResponse;
import com.solritra.smpp.protocol.message.SubmitSM;
import com.solritra.smpp.protocol.message.Unbind;
import com.solritra.smpp.protocol.message.UnbindResp;
import com.solritra.smpp.protocol.message.tlv.BadValueTypeException;
import com.solritra.smpp.protocol.message.tlv.InvalidSizeForValueException;
import com.solritra.smpp.protocol.message.tlv.Tag;
import com.solritra.smpp.protocol.version.SMPPVersion;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

// wraps the SMPP connection to the SMSC
public final class SmppConnection extends SocketConnection implements
        ConnectionObserver {

    private static int TON_UNKNOWN = 0;

    /**
     * Set when a bind succeeds; isAlive compares it with the pool's property update time to retire
     * connections bound under older settings.
     */
    private Date boundTime = null;

    /**
     * Millisecond time of the last bind or sent request; EnquireThread measures idle time from it,
     * so any sent request, enquire_link included, puts off the next keep-alive.
     */
    private long lastAccessTime;

    private SmppConnectionManager connectionMgr;

    // The default interval in which to send the enquire_link PDU.
    private int sendEnquireInterval = 60000;

    private int messagesSentOk;

    private int messagesFailed;

    /**
     * Holds requests waiting to be sent or answered, and is the monitor for every wait and
     * notifyAll between the sender thread, packetReceived, insertRequestInQueue,
     * waitToFinishPendingWork and cleanupQueue. A request leaves it when its response arrives,
     * when it is discarded after responseTimeout, or when close drains it.
     */
    private List unackedList = new List();

    /**
     * Null until connect creates it, and set back to null at the end of close.
     */
    private Connection sConnection = null;

    /**
     * Number of queued requests at which insertRequestInQueue blocks; the constructor replaces it
     * from SS.SmppMaxUnackedRequestQueue, and the Unbind queued by close ignores it.
     */
    private int maxUnackedCount = 10;

    // we use this flag to silence error messags when the link is
    // closed by a close method
    private boolean exiting = false;

    /**
     * Text of the latest failure, overwritten by the connect, send, checkLink and close paths and
     * returned by getLastError.
     */
    private String lastError;

    /**
     * Set to "host-address-connectionId: " in connect, so log lines and exception messages built
     * before connect carry no address.
     */
    private String debugPrefix;

    private int connectionId;

    // The next connectionID to allocate
    private static int nextConnectionId = 0;

    /**
     * Created only after a successful bind; close interrupts it so a sleeping keep-alive loop
     * notices exiting.
     */
    EnquireThread enquireThread = null;

    /**
     * Incremented once per request written while controlSendRate holds; created in connect with
     * the configured messages-per-second value.
     */
    private Counter pcSmsSendRate = null;

    /**
     * Milliseconds added to each request's send time to give its discard time; it is also the
     * lower bound for the socket timeout and the base for the unbind wait in close.
     */
    private long responseTimeout = 0;

    private boolean controlSendRate = false;

    /**
     * Longest the sender thread waits on an empty or fully sent queue before rechecking discard
     * times, so a timed-out request can be dropped up to this long late when nothing else wakes
     * the thread.
     */
    private static int waitPeriod = 30000;

    /**
     * connect uses the larger of this value and responseTimeout as the socket read timeout.
     */
    private int defaultSocketTimeout = 5 * 60 * 1000; // 5 minutes

    private boolean senderThreadRunning = false;

    /**
     * Also compared directly with the SMSC's command_status in connect, where 0 means the bind was
     * accepted.
     */
    public static final int SUCCESS = 0; // SUCCESS

    /**
     * Of these codes connect returns only SUCCESS or SMPP_TEMPORARY_CONNECTION_ERROR; the others
     * are not produced in this class.
     */
    public static final int SMPP_PERMANENT_CONNECTION_ERROR = 1; // permanent

    // error on
    // SMSC
    // connection

    public static final int SMPP_TEMPORARY_CONNECTION_ERROR = 2; // Temporary
    // error on
    // SMSC

    public static final int SMPP_PERMANENT_MESSAGE_ERROR = 3; // permanent error

    // specific to the
    // message

    public static final int SMPP_TEMPORARY_MESSAGE_ERROR = 4; // Temporary
    // message
    // error

    public static final int SMPP_SEMIPERMANENT_MESSAGE_ERROR = 5; // Semi
    // permanent
    // error
    // specific
    // to the
    // message
    // though
    // could be
    // temporary

    SmppConnection(SocketConnection sconn, SmppConnectionManager mgr) {
        super(sconn);
        this.connectionMgr = mgr;

        // The configured interval is in seconds and replaces the 60000 ms default only when
        // larger: 30 leaves 60000, while 90 gives 90000.
        if (connectionMgr.getSmppProperties().getDataRow().getEnqInterval() * 1000 > sendEnquireInterval) {
            sendEnquireInterval = connectionMgr.getSmppProperties()
                    .getDataRow().getEnqInterval() * 1000;
        }

        // connect sets this again, and creates the rate counter with it, after a successful bind.
        controlSendRate = connectionMgr.getSmppProperties().getDataRow()
                .getNumMsgsPerSec() > 0;

        ParameterCallback callback = SMPPModule.getInstance()
                .getParameterCallback();
        // The parameter value is cast to Integer, so it must be registered with that type.
        maxUnackedCount = ((Integer) callback.getSysParamValue(
                "SS.SmppMaxUnackedRequestQueue", "int")).intValue();

        /** Parameter locking Direction of acquisition: top desending order */
        synchronized (callback
                .getParameterLock("SS.SmppResponseTimeOutSeconds")) {
            // Requested with type "millis" and used as milliseconds throughout this class; it is
            // read and registered for cached updates while holding the parameter's own lock.
            responseTimeout = ((Long) callback.getSysParamValue(
                    "SS.SmppResponseTimeOutSeconds", "millis")).longValue();

            // register the parameter for future updates
            callback.registerImmutableCached("SS.SmppResponseTimeOutSeconds");
        }

        // Start a sender thread that removes items from the
        // unackedList and sends them to the SMSC
        new CRMBaseThread() {
            // Each pass takes the queue lock, looks only at the head, and either discards it,
            // waits, or clones it and moves it to the tail. The clone is then written outside the
            // lock, so packetReceived can ack other requests meanwhile. In async mode the response
            // comes later through packetReceived; in sync mode sendRequest returns it and it is
            // passed to packetReceived directly. The loop ends when exiting is set or on a write
            // failure.
            public void execute() {
                SMPPRequest requestClone = null;
                SMPPRequest request = null;

                senderThreadRunning = true;
                while (!exiting) {
                    requestClone = null;
                    request = null;

                    synchronized (unackedList) {
                        while (!exiting) {
                            request = (SMPPRequest) unackedList.getListHead();

                            if (request == null || request.isSent()) {
                                // A sent request expires once the clock passes its discard time:
                                // sent at 1000 with a 30000 ms timeout, it is dropped once the
                                // time exceeds 31000.
                                if (request != null && request.isSent()
                                        && CRMTime.getCurrentMillis() > request
                                        .getDiscardTime()) {
                                    ComponentLoggerRegistry
                                            .getComponentLogger("SMPP")
                                            .println(
                                                    debugPrefix
                                                            + " Did not receive a response from the SMPP server for request: "
                                                            + request
                                                            + ", discarding request");
                                    // ack(null) lets any waiter on this request return with no
                                    // response, as on a timeout. Removing it frees a slot for
                                    // insertRequestInQueue and wakes waitToFinishPendingWork.
                                    // The next request is looked at at once, without a wait.
                                    request.ack(null);
                                    unackedList.remove(request);
                                    unackedList.notifyAll();
                                    continue;
                                }

                                try {
                                    // Woken early by the notifyAll in insertRequestInQueue,
                                    // packetReceived or cleanupQueue.
                                    unackedList.wait(waitPeriod);
                                } catch (InterruptedException x) {
                                }
                            }

                            else {
                                // The clone is written to the socket, while the original stays
                                // queued so packetReceived can match the response against it and
                                // ack it.
                                requestClone = (SMPPRequest) request.clone();

                                // shift the request to the end of the queue
                                // bearing in mind that the original would be
                                // acknowledged by specific index which would
                                // change if we remove it.
                                unackedList.moveToTail(request);
                                break;
                            }
                        }
                    }

                    // close may have set exiting while this thread waited; in that case nothing is
                    // written.
                    if (exiting) {
                        break;
                    }

                    try {
                        // An Unbind goes through the connection's unbind call; every other request
                        // goes through sendRequest.
                        if (requestClone instanceof Unbind) {
                            sConnection.unbind((Unbind) requestClone);
                        } else {
                            if (SmppConnection.this.isSmppAsyncMode())
                                sConnection.sendRequest(requestClone);
                            else
                                packetReceived(null, sConnection
                                        .sendRequest(requestClone));
                        }

                        ComponentLoggerRegistry.getComponentLogger("SSVV")
                                .println(
                                        debugPrefix + "Sent request "
                                                + requestClone + " at "
                                                + CRMTime.getCurrentDate());

                        // Sent state and discard time are set on the original only after a
                        // successful write, so the response timeout counts from sending, not from
                        // queueing.
                        request.markAsSent();
                        request.setDiscardTime(CRMTime.getCurrentMillis()
                                + responseTimeout);

                        updateLastAccessTime();

                        if (controlSendRate) {
                            pcSmsSendRate.incrementValue();
                        }

                    } catch (IOException x) {
                        // close(true) skips the polite unbind and force-unbinds if still bound,
                        // then drains the queue with null acks; it also sets exiting, so the loop
                        // would end even without the break.
                        lastError = "IOException in SMPP receiver thread "
                                + x.getMessage();
                        close(true);
                        break;
                    } catch (NotBoundException x) {
                        lastError = "NotBoundException in SMPP receiver thread "
                                + x.getMessage();
                        close(true);
                        break;
                    }
                }

                ComponentLoggerRegistry.getComponentLogger("SMPP").println(
                        debugPrefix + " SMPP Sender thread exited");
            }

            // Out-of-memory errors in this thread go to the module's shared handler.
            protected void handleOutOfMemory(OutOfMemoryError ome) {
                SMPPModule.getInstance().getOutOfMemoryHandler().handle(ome);
            }
        }.start();
    }

    /**
     * Resets the counters, takes a fresh id, sets the socket timeout, then binds as a transmitter
     * with the configured login, system type, TON, NPI and interface version. On success it
     * records the bound time, registers as observer so responses and receiver events reach this
     * object, creates the rate counter and starts the keep-alive thread. Any refusal or exception
     * yields SMPP_TEMPORARY_CONNECTION_ERROR, and the finally block then releases the connection.
     */
    int connect() {

        messagesSentOk = 0;
        messagesFailed = 0;
        // Stays -1 only if an Error escapes every catch; the finally block still releases the
        // connection then.
        int result = -1; // Default connect Result

        try {

            Socket sock = getSocket();
            connectionId = getNextConnectionId();

            debugPrefix = sock.getInetAddress().getHostAddress() + "-"
                    + connectionId + ": ";

            /**
             * Set the socket timeout value; this is only for when we do
             * synchronous writes. If the socket blocks for more than timeout
             * miliseconds, a SocketTimeoutException (a kind of
             * InterruptedIOException) is thrown The socket timeout must be
             * longer than the inbound queue poll interval and must be longer
             * than the expected maximum response time
             */
            long socketTimeout = defaultSocketTimeout;

            // With responseTimeout 600000 ms the socket timeout becomes 600000; with 30000 it
            // stays at the 300000 default.
            if (responseTimeout > socketTimeout) {
                socketTimeout = responseTimeout;
            }

            sock.setSoTimeout((int) socketTimeout);

            this.sConnection = new Connection(sock);

            // we always want to auto ack enquirelinks since if we delay responding
            // to a enquire link the other end may decide to drop the connection
            // Also responding to an enquire link takes priority over pending submit/delivery-sm's
            sConnection.autoAckLink(true);

            SmppHostPort curr_prop = connectionMgr.getSmppProperties();

            int bind_ton = curr_prop.getBindTON();
            // An unset TON or NPI is sent as 0.
            bind_ton = (bind_ton == ISmppServer.VALUE_NOT_SET ? TON_UNKNOWN : bind_ton);

            int bind_npi = curr_prop.getBindNPI();
            bind_npi = (bind_npi == ISmppServer.VALUE_NOT_SET ? TON_UNKNOWN : bind_npi);

            ComponentLoggerRegistry.getComponentLogger("SMPP").println("Binding to the SMSC..");
            sConnection.setInterfaceVersion(SMPPVersion.getVersion(curr_prop.getDataRow().getSmppVersion()));

            // The async flag passed here is read once at bind time, while the sender thread reads
            // the parameter again for every request.
            BindResp bindResp = sConnection.bind(Connection.TRANSMITTER,
                    curr_prop.getLoginName(), curr_prop.getPassword(),
                    curr_prop.getDataRow().getSystemType(), bind_ton, bind_npi, "", isSmppAsyncMode());

            // The raw SMSC status is kept only on success; a refusal is replaced below, so callers
            // never see the SMSC's own code.
            result = bindResp.getCommandStatus();
            // connection got bind.
            if (bindResp.getCommandStatus() == SUCCESS) {

                ComponentLoggerRegistry.getComponentLogger("SMPP").println("Bound to SMSC : " + debugPrefix);
                this.boundTime = new Date(CRMTime.getCurrentMillis());
                updateLastAccessTime();
                // Registered only after a successful bind, so responses and receiver-exit events
                // reach this object from here on.
                sConnection.addObserver(this);

                if (curr_prop.getDataRow().getNumMsgsPerSec() > 0) {
                    controlSendRate = true;
                    pcSmsSendRate = new SmppSendRateCounter(
                            SMPPCounterDefinition.SMPP_MESSAGES_SEND_RATE, curr_prop
                                    .getDataRow().getNumMsgsPerSec());
                }

                // Start the enquire_link thread
                enquireThread = new EnquireThread();
                // The keep-alive thread runs only for a bound connection.
                enquireThread.start();

            } else {
                result = SMPP_TEMPORARY_CONNECTION_ERROR;
                lastError = "Bind Failed, error code = " + bindResp.getCommandStatus();

            }
        } catch (SMPPRuntimeException x) {
            result = SMPP_TEMPORARY_CONNECTION_ERROR;
            lastError = "SMPP bind failed " + x.getMessage();
        } catch (IOException x) {
            result = SMPP_TEMPORARY_CONNECTION_ERROR;
            lastError = "SMPP Bind failed " + x.getMessage();
        } catch (Exception x) {
            result = SMPP_TEMPORARY_CONNECTION_ERROR;
            lastError = "SMPP Bind failed " + x.getMessage();
        } finally {
            // Also runs after a refused bind. releaseConnection calls close, which sets exiting
            // for good, so the sender thread stops and this instance is finished.
            if (result != SUCCESS) {
                String error = debugPrefix + lastError;
                ComponentLoggerRegistry.getComponentLogger("SMPP").println(error);
                releaseConnection(new Exception("Bind Failed - " + error));
            }
        }

        return result;
    }

    /**
     * Returns false only when SS.SmppEnableSendSync is true; a missing or false value means async.
     * The parameter is read on every call, so a change applies to the next request sent.
     */
    private boolean isSmppAsyncMode() {
        ParameterCallback callback = SMPPModule.getInstance()
                .getParameterCallback();

        Boolean val = (Boolean) callback.getSysParamValue(
                "SS.SmppEnableSendSync", "boolean");

        if (val != null && val.booleanValue()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called by the protocol connection as observer, and by the sender thread in sync mode with a
     * null connection. A response is matched to its queued original through getQualified, acked,
     * and removed, and the notifyAll wakes blocked inserters and waitToFinishPendingWork. A
     * response with no match, for example one arriving after its request was discarded or drained,
     * is only logged. An Unbind from the SMSC is answered and then the connection is released.
     */
    public void packetReceived(Connection myConnection, SMPPPacket request) {
        ComponentLoggerRegistry.getComponentLogger("SMPP").println(
                "Packet received: Id = "
                        + Integer.toHexString(request.getCommandId()));

        if (request instanceof SMPPResponse) {
            synchronized (unackedList) {
                SMPPRequest orig = null;
                // acknowledge the pdu without waiting for the entire messages
                // to complete

                orig = ((SMPPRequest) unackedList.getQualified(request));

                // orig is null when the request was already discarded by the sender thread or
                // drained by close.
                if (orig != null) {
                    orig.ack((SMPPResponse) request);
                    unackedList.remove(orig);
                    unackedList.notifyAll();
                } else {
                    ComponentLoggerRegistry.getComponentLogger("SS").println(
                            toString() + " ignoring acknowledgement " + request);
                }
            }
        } else if (request instanceof Unbind) {
            ComponentLoggerRegistry.getComponentLogger("SS").println(
                    debugPrefix + " Received an unbind request from SMSC");

            try {
                // The reply is built from the SMSC's Unbind; the connection is released whether or
                // not the reply could be sent.
                this.sConnection.unbind(new UnbindResp((Unbind) request));
            } catch (Exception e) {
                // ignored; the connection is released below
                }
            finally{
                this.releaseConnection(new Throwable("SMSC has requested an UNBIND"));
            }
        } else {
            ComponentLoggerRegistry.getComponentLogger("SS").println(
                    toString() + " ignoring SMPP Packet " + request);
        }
    }

    /**
     * Only RECEIVER_EXIT is handled; every other event type is ignored.
     */
    public void update(Connection myConnection, SMPPEvent ev) {
        switch (ev.getType()) {
            case SMPPEvent.RECEIVER_EXIT: {
                receiverExit(myConnection, (ReceiverExitEvent) ev);
                break;
            }
        }
    }

    /**
     * Builds a data_sm (transaction message mode) or submit_sm for one chunk and queues it; it may
     * block while the unacked queue is full. Parse or value errors throw
     * InvalidMsgParameterException. Command-id or I/O errors close the connection and return null.
     * Any other failure, including a closing queue, throws MessageTemporaryException.
     */
    public SMPPRequest sendMessageAsynchronously(ISmppMessage message,
                                                 byte msg_id, byte partIDX, byte len,
                                                 byte[] messageChunkBytes, int split_type
    )
            throws SmppConnection.InvalidMsgParameterException,
            SmppConnection.MessageTemporaryException {
        SMPPRequest sm = null;
        boolean closeConnection = false;
        boolean isInvalidParam = false;

        // used to pass up bad parameters back to the calling
        // function
        Exception ex = null;

        try {

            // Transaction mode sends data_sm, and every other mode sends submit_sm.
            if (message.getSmppMsgMode() == ISmppServer.MODE_TRANSACTION) {
                sm = (DataSM) sConnection.newInstance(SMPPPacket.DATA_SM);
            } else {
                sm = (SubmitSM) sConnection.newInstance(SMPPPacket.SUBMIT_SM);
            }

            // set the bytes
            byte[] final_bytes = messageChunkBytes;
            int esm_class_mask = 0;

            // Split markers are added only when the message has more than one part; a single part
            // goes out as given.
            if (len > 1) {
                // this message is split, so we want it to be split appropriate
                // to our setting
                //
                // the default is simple split where nothing is set in the PDU
                if (split_type == ISmppSplitType.SMPP_SPLIT_TYPE_UDH.intValue()) {
                    // UDH splitting... prepend the appropriate en route
                    // UDH
                    esm_class_mask = 64;

                    // The chunk moves six bytes right to make room for the header. For part index
                    // 1 of 3 with msg_id 7, the header is 5,0,3,7,3,2. The mask 64 is the
                    // esm_class UDHI bit (0x40), which marks user data that begins with a header.
                    final_bytes = new byte[messageChunkBytes.length + 6];

                    System.arraycopy(messageChunkBytes, 0, final_bytes, 6,
                            messageChunkBytes.length);
                    // Length of the UDH
                    final_bytes[0] = 5;

                    // SAR Information Element Identifier
                    final_bytes[1] = 0;

                    // Field count is 3 bytes
                    final_bytes[2] = 3;

                    // the message ID - this must be same for all parts
                    final_bytes[3] = msg_id;

                    // Total number of segments
                    final_bytes[4] = len;

                    // Sequence number of this segment
                    final_bytes[5] = (byte) (partIDX + 1);

		        } else if (split_type == ISmppSplitType.SMPP_SPLIT_TYPE_TLV.intValue()) {
                    // The same three values as the UDH path, sent as SAR optional parameters;
                    // partIDX is zero-based, so it is incremented.
                    sm.setOptionalParameter(Tag.SAR_TOTAL_SEGMENTS, new Integer(
                            len));

                    // sequence number is 1 based
                    sm.setOptionalParameter(Tag.SAR_SEGMENT_SEQNUM, new Integer(
                            partIDX + 1));

                    // all message fragments share the message ID as reference number
                    sm.setOptionalParameter(Tag.SAR_MSG_REF_NUM, new Integer(msg_id));
                } else if (split_type == ISmppSplitType.SMPP_SPLIT_TYPE_SIMPLE.intValue()) {

                    // do nothing
                }
            }

            // The message fills in the remaining PDU fields, using the final bytes and the
            // esm_class mask computed above.
            message.fillOutSubmitPDU(sm, connectionMgr, final_bytes,
                    esm_class_mask);

            // May block while the queue is full. If the connection is closing it throws
            // ConnectionClosingException, which lands in the generic catch and so becomes a
            // MessageTemporaryException.
            insertRequestInQueue(sm, false);

        }// catch all the exceptions we are intrested in and rethrow as our
        // own exceptions and restore the exception type to throw to caller
        catch (BadCommandIDException e) {
            // do not throw any exception for these
            // since we have nothing we can do now with respect to
            // this message
            ex = e;
            // Command-id and I/O failures throw nothing to the caller; the connection is closed
            // and null is returned.
            closeConnection = true;
        } catch (IOException x) {
            ex = x;
            closeConnection = true;
        } catch (SMPPRuntimeException x) { // ASN parse errors in here
            isInvalidParam = true;
            ex = x;
        } catch (BadValueTypeException x) {
            isInvalidParam = true;
            ex = x;
        } catch (InvalidSizeForValueException x) {
            isInvalidParam = true;
            ex = x;
        } catch (Exception x) {
            ex = x;

        } finally {
            // something is seriously wrong, close this connection
            if (ex != null) {
                lastError = ex.toString() + " - " + "submit";
                ComponentLoggerRegistry.getComponentLogger("SMPP").println(
                        this.debugPrefix + lastError);
                ComponentLoggerRegistry.getComponentLogger("SMPPV").println(
                        this.debugPrefix + Util.getStackTrace(ex));

                // For example, a BadValueTypeException gives InvalidMsgParameterException, an
                // IOException closes the connection, and a ConnectionClosingException gives
                // MessageTemporaryException.
                if (!closeConnection) {
                    if (isInvalidParam) {
                        String errorMsg = message.toString() + ": error = " + ex.getMessage();
                        throw new InvalidMsgParameterException(errorMsg);
                    } else {
                        String errorMsg = message.toString() + ": error = " + ex.getMessage();
                        throw new MessageTemporaryException(errorMsg);
                    }
                } else {
                    if (!(ex instanceof ConnectionClosingException)) {
                        // The polite close is used here, so an Unbind is attempted before the link
                        // is dropped.
                        close();
                    }
                }
            }
        }

        // nothing was queued if an error occurred
        return (ex == null ? sm : null);
    }

    /**
     * Queues an enquire_link subject to the queue cap and blocks until it is answered or acked
     * with null by a discard or drain. Returns the SMSC status, or -1 when the connection is
     * closing or no answer came. A missing answer while not exiting escalates warning 1031 and
     * closes the connection.
     */
    public int checkLink() {
        boolean closeConnection = false;

        SMPPResponse response = null;
        try {
            EnquireLink enquireRequest = (EnquireLink) sConnection
                    .newInstance(SMPPPacket.ENQUIRE_LINK);

            insertRequestInQueue(enquireRequest, false);

            response = enquireRequest.waitForResponse();
            if (response == null) {
                lastError = "Did not receive response for enquire_link command";
                // When exiting, the null came from the drain in close, so the connection is not
                // closed a second time.
                if (!exiting) {
                    closeConnection = true;
                }
            } else {
                return response.getCommandStatus();
            }
        } catch (BadCommandIDException x) {
            lastError = x.toString() + " - " + "enquire_link";
            closeConnection = true;
        } catch (ConnectionClosingException x) {
            lastError = x.getMessage();
            ComponentLoggerRegistry.getComponentLogger("SMPP").println(
                    this.debugPrefix + lastError);
            // Returns without closing, because close is already under way.
            return -1;
        } finally {
            if (closeConnection) {
                String errorMsg = debugPrefix + "Closing connection - "
                        + lastError;
                ComponentLoggerRegistry.getComponentLogger("SMPP").println(
                        errorMsg);
                new CRMError(1031, errorMsg).escalateWarning();
                close();

            }

        }

        // Reached only when no response was obtained, so it yields -1.
        return (response != null ? response.getCommandStatus() : -1);
    }

    public String getLastError() {
        return lastError;
    }

    public String getErrorRecipient() {
        return "";
    }

    /**
     * The garbage collector runs the same polite close path.
     */
    public void finalize() {
        close();
    }

    /**
     * Attempts a polite unbind before dropping the link.
     */
    public void close() {
        close(false);
    }

    /**
     * Synchronized on this, the same monitor used by yieldConnection and releaseConnection. When
     * bound and not forced, it queues an Unbind that skips the cap and waits responseTimeout plus
     * 60 s for the answer, so a 30000 ms timeout waits 90000 ms. A missing answer, or a forced
     * close, leads to force_unbind. A second call finds sConnection null and only repeats the
     * cleanup.
     */
    synchronized private void close(boolean forceUnbind) {
        try {
            if (sConnection != null) {
                try {
                    if (sConnection.getState() == Connection.BOUND) {
                        SMPPResponse response = null;

                        if (!forceUnbind) {
                            ComponentLoggerRegistry.getComponentLogger("SMPP")
                                    .println(
                                            debugPrefix
                                                    + " - Unbinding from the SMSC");

                            Unbind request = (Unbind) sConnection
                                    .newInstance(SMPPPacket.UNBIND);

                            insertRequestInQueue(request, true);

                            long waitTimeout = responseTimeout + 60000;
                            response = request.waitForResponse(waitTimeout);
                        }
                        if (response == null) {
                            ComponentLoggerRegistry.getComponentLogger("SMPP")
                                    .println(
                                            debugPrefix
                                                    + "calling for a forced unbind");
                            sConnection.force_unbind();
                        }
                    }// if state == BOUND
                } catch (Exception x) {
                    lastError = x.getMessage();
                    ComponentLoggerRegistry.getComponentLogger("SMPP")
                            .println(debugPrefix + lastError);
                }
            }
        } finally {
            // exiting is set only after the unbind wait, because the sender thread stops writing
            // once it is true and the Unbind must go out first.
            exiting = true;
            if (enquireThread != null) {
                enquireThread.interrupt();
            }

            // Drained after exiting is set, so inserters woken by the drain see exiting and throw
            // instead of queueing.
            cleanupQueue();
            if (sConnection != null) {
                try {
                    sConnection.closeLink();
                } catch (Exception x) {
                } finally {
                    // Cleared even if closeLink fails, so later calls skip the unbind step.
                    sConnection = null;
                }
            }
        }
    }

    /**
     * False when there is no socket, or when the pool's properties changed after this connection
     * was bound. In the second case it first blocks until every queued request has been answered,
     * discarded or drained.
     */
    public boolean isAlive() {
        if (getSocket() == null) {
            return false;
        }

        // let us check whether the property in the data base has been updated.
        SmppConnectionPool cnxPool = (SmppConnectionPool) getConnectionPool();

        // Bound at time T with the properties updated after T, the connection is retired so the
        // next bind picks up the new settings.
        if (boundTime.before(cnxPool.getPropertyUpdateTime())) {
            waitToFinishPendingWork();

            ComponentLoggerRegistry
                    .getComponentLogger("SMPP")
                    .println(
                            debugPrefix
                                    + " - Connection property has been updated, so releasing connection.");

            return false;
        }

        return true;
    }

    /**
     * Waits with no timeout, relying on the notifyAll from acks, discards and cleanupQueue to
     * recheck the count until it reaches zero.
     */
    private void waitToFinishPendingWork() {
        synchronized (unackedList) {

            while (unackedList.itemCount() > 0) {
                ComponentLoggerRegistry
                        .getComponentLogger("SMPP")
                        .println(
                                debugPrefix + "SMPP sending queue is not empty "
                                        + unackedList.itemCount()
                                        + " waiting to release the connection");

                try {
                    unackedList.wait();
                } catch (InterruptedException x) {
                }
            }
        }
    }


    private void updateLastAccessTime() {
        lastAccessTime = CRMTime.getCurrentMillis();
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    // Redefined in this class so as
    // to make it synchronised.
    public void yieldConnection() {
         // Holding this monitor keeps a yield from interleaving with close(boolean) or a release.
         synchronized (this) {
            super.yieldConnection();
        }
    }

    /**
     * Called when releasing the connection. Waits for pending requests if
     * the pool is shutting down, closes the SMPP link and then releases the
     * connection.
     *
     * @param e the exception that is associated with the connection
     */
    public void releaseConnection(Throwable e) {

        // During pool shutdown, queued requests are allowed to finish before the link is closed.
        if(this.getConnectionPool() != null && this.getConnectionPool().isShutdownInProgress()){
            waitToFinishPendingWork();
        }

        // The link is closed before the pool release, so a released connection never carries a
        // live session.
        close();
        synchronized (this) {
            super.releaseConnection(e);
        }
    }

    /**
     * Logs why the receiver stopped, and notes a bind timeout separately, then releases the
     * connection with the event's exception whatever the reason.
     */
    private void receiverExit(Connection myConnection, ReceiverExitEvent ev) {
        if (ev.getReason() == ReceiverExitEvent.EXCEPTION) {
            Throwable t = ev.getException();
            ComponentLoggerRegistry.getComponentLogger("SMPP").println(
                    debugPrefix + " - Receiver thread died due to exception:");

            ComponentLoggerRegistry.getComponentLogger("SMPP").println(
                    debugPrefix + " - Exception: " + t.getMessage());

        } else {
            if (ev.getReason() == ReceiverExitEvent.BIND_TIMEOUT) {
                ComponentLoggerRegistry.getComponentLogger("SMPP").println(
                        debugPrefix + " - Bind timed out waiting for response.");
            }

            ComponentLoggerRegistry.getComponentLogger("SMPP").println(
                    debugPrefix + " - Receiver thread has exited normally.");
        }

        releaseConnection(ev.getException());
    }

    /**
     * Blocks while the queue holds maxUnackedCount or more requests, unless ignoreUnackedCount is
     * set. With a cap of 10 and 10 queued, the 11th caller waits until a response, discard or
     * drain removes one. exiting is checked after the wait, so a caller woken by close gets the
     * exception instead of queueing.
     */
    private void insertRequestInQueue(SMPPRequest request,
                                      boolean ignoreUnackedCount)
            throws ConnectionClosingException {

        synchronized (unackedList) {
            if (!ignoreUnackedCount) {
                while (!exiting && unackedList.itemCount() >= maxUnackedCount) {
                    ComponentLoggerRegistry.getComponentLogger("SMPP").println(
                            this.debugPrefix
                                    + "SMPP unacked queue is full "
                                    + unackedList.itemCount());

                    try {
                        unackedList.wait();
                    } catch (InterruptedException x) {
                    }
                }
            }

            if (exiting) {
                throw new ConnectionClosingException(
                        "Cannot insert request " + request.toString() + " into queue");
            } else {
                unackedList.insert(request);
                // Wakes the sender thread, which may be waiting on an empty queue.
                unackedList.notifyAll();
            }
        }
    }

    /**
     * Removes every request and acks each with null, so any thread waiting for a response returns
     * with none; the notifyAll wakes blocked inserters, which then see exiting.
     */
    private void cleanupQueue() {
        synchronized (unackedList) {
            while (unackedList.itemCount() > 0) {
                SMPPRequest request = (SMPPRequest) unackedList.removeHead();
                request.ack(null);
            }

            unackedList.notifyAll();
        }
    }

    /**
     * Locks the class, so ids are unique across all instances; they start at 1 and rise with each
     * connect.
     */
    private synchronized static int getNextConnectionId() {
        return ++nextConnectionId;
    }

    /**
     * Keep-alive that sends an enquire_link whenever the connection has been idle for about
     * sendEnquireInterval.
     */
    class EnquireThread extends CRMBaseThread {

        protected void handleOutOfMemory(OutOfMemoryError ome) {
            SMPPModule.getInstance().getOutOfMemoryHandler().handle(ome);
        }

        public void execute() {
            long millisFromLastSent;
            // Allow a buffer of 2 seconds for the thread scheduling.
            // This would ensure that the attempted wakeup is before
            // sendEnquireInterval
            // so that we can sleep for a further duration
            long temp_interval = sendEnquireInterval - 2000;

            // With a 60000 ms interval the threshold is 58000: if the last access was 20000 ms ago
            // it sleeps 38000. checkLink blocks until its answer, and sending it refreshes the
            // access time, so the next pass sleeps again. An interrupt from close cuts the sleep
            // short, and the loop then sees exiting.
            while (!exiting) {
                millisFromLastSent = CRMTime.getCurrentMillis()
                        - getLastAccessTime();

                if (millisFromLastSent >= temp_interval) {
                    checkLink();
                } else {
                    long delay = temp_interval - millisFromLastSent;

                    if (delay > 0) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException x) {
                        }
                    }
                }
            }

            ComponentLoggerRegistry.getComponentLogger("SMPP").println(
                    debugPrefix
                            + "Exiting the thread responsible for sending enquire_link");
        }
    }

    /**
     * An inner class, so its message starts with the enclosing connection's debugPrefix as it is
     * at construction time.
     */
    class ConnectionClosingException extends Exception {
        String msg = debugPrefix + "Connection is closing.";

        public ConnectionClosingException(String errorMsg) {
            msg = msg + " " + errorMsg;
        }

        public String getMessage() {
            return msg;
        }
    }

    /**
     * Public and inner, so callers of sendMessageAsynchronously can catch it, and each instance
     * carries this connection's prefix in its message.
     */
    public class InvalidMsgParameterException extends Exception {
        String msg = debugPrefix + "Invalid parameters. ";

        public InvalidMsgParameterException(String errorMsg) {
            msg = msg + " " + errorMsg;
        }

        public String getMessage() {
            return msg;
        }
    }

    /**
     * Built the same way as InvalidMsgParameterException, for failures that may succeed on a later
     * attempt.
     */
    public class MessageTemporaryException extends Exception {
        String msg = debugPrefix + " Caught a temporary exception: ";

        public MessageTemporaryException(String errorMsg) {
            msg = msg + " " + errorMsg;
        }

        public String getMessage() {
            return msg;
        }
    }

    public SmppConnectionManager getConnectionMgr() {
        return connectionMgr;
    }
}
