/*
 * Keeps every field that the supported PDUs use in one base class, so each subclass only chooses
 * which fields writeBody and readBody touch. Sending goes through toBytes, which encodes the
 * subclass body, appends each optional parameter as tag, length and value, and prefixes the
 * 16-octet header. Receiving goes through create, which picks a subclass from the command id, and
 * then readFrom, which fills the rest of the header, the body and the optional parameters. The
 * static write and read helpers are shared by all subclasses.
 */
package com.solritra.smpp.protocol.message;

import com.solritra.common.lib.ListItem;
import com.solritra.smpp.protocol.SMPPRuntimeException;
import com.solritra.smpp.protocol.message.tlv.BadValueTypeException;
import com.solritra.smpp.protocol.message.tlv.InvalidSizeForValueException;
import com.solritra.smpp.protocol.message.tlv.Tag;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An SMPP v3.4 PDU: the header (command id, status, sequence number), the body fields of the
 * message PDUs, and optional parameters. Packets are ListItems so that connections can queue them.
 */
public abstract class SMPPPacket extends ListItem implements Cloneable
{
    /**
     * GENERIC_NACK and RESPONSE share the value 0x80000000. A response id is its request id with
     * the top bit set, so SUBMIT_SM | RESPONSE is 0x80000004, and generic_nack is that bit alone.
     */
    public static final int GENERIC_NACK = 0x80000000;
    public static final int BIND_RECEIVER = 0x00000001;
    public static final int BIND_TRANSMITTER = 0x00000002;
    public static final int SUBMIT_SM = 0x00000004;
    public static final int DELIVER_SM = 0x00000005;
    public static final int UNBIND = 0x00000006;
    public static final int BIND_TRANSCEIVER = 0x00000009;
    public static final int ENQUIRE_LINK = 0x00000015;
    public static final int DATA_SM = 0x00000103;
    public static final int RESPONSE = 0x80000000;

    protected int commandId;
    protected int commandStatus = 0;
    protected int sequenceNum = 0;

    /**
     * Defaults are empty strings and zeros, so a field that was never set is written as a lone NUL
     * or a zero octet.
     */
    protected String serviceType = "";
    protected int sourceTon = 0;
    protected int sourceNpi = 0;
    protected String sourceAddr = "";
    protected int destTon = 0;
    protected int destNpi = 0;
    protected String destAddr = "";
    protected int esmClass = 0;
    protected int protocolId = 0;
    protected int priority = 0;
    protected String scheduleDeliveryTime = "";
    protected String validityPeriod = "";
    protected int registered = 0;
    protected int replaceIfPresent = 0;
    protected int dataCoding = 0;
    protected int defaultMessage = 0;
    protected byte[] message = new byte[0];
    protected String messageId = "";

    /**
     * LinkedHashMap keeps the order in which parameters were set or read, and toBytes writes them
     * in that order.
     */
    private LinkedHashMap<Tag, Object> optional = new LinkedHashMap<Tag, Object>();

    protected SMPPPacket(int commandId)
    {
        this.commandId = commandId;
    }

    /**
     * A new packet of the command id, or null when the id names no PDU known here.
     */
    public static SMPPPacket create(int commandId)
    {
        // Bind and BindResp keep the id they are given, so one class serves all three bind
        // variants. Any id not listed here gives null, which the caller must handle.
        switch (commandId) {
            case BIND_RECEIVER:
            case BIND_TRANSMITTER:
            case BIND_TRANSCEIVER:
                return new Bind(commandId);
            case BIND_RECEIVER | RESPONSE:
            case BIND_TRANSMITTER | RESPONSE:
            case BIND_TRANSCEIVER | RESPONSE:
                return new BindResp(commandId);
            case SUBMIT_SM:
                return new SubmitSM();
            case SUBMIT_SM | RESPONSE:
                return new SubmitSMResp();
            case DELIVER_SM:
                return new DeliverSM();
            case DELIVER_SM | RESPONSE:
                return new DeliverSMResp();
            case DATA_SM:
                return new DataSM();
            case DATA_SM | RESPONSE:
                return new DataSMResp();
            case UNBIND:
                return new Unbind();
            case UNBIND | RESPONSE:
                return new UnbindResp();
            case ENQUIRE_LINK:
                return new EnquireLink();
            case ENQUIRE_LINK | RESPONSE:
                return new EnquireLinkResp();
            case GENERIC_NACK:
                return new GenericNack();
            default:
                return null;
        }
    }

    public int getCommandId() { return commandId; }
    public int getCommandStatus() { return commandStatus; }
    public void setCommandStatus(int commandStatus) { this.commandStatus = commandStatus; }
    public int getSequenceNum() { return sequenceNum; }
    public void setSequenceNum(int sequenceNum) { this.sequenceNum = sequenceNum; }

    public String getServiceType() { return serviceType; }
    public void setServiceType(String serviceType) { this.serviceType = serviceType; }

    public void setSource(int ton, int npi, String address)
    {
        sourceTon = ton;
        sourceNpi = npi;
        sourceAddr = address;
    }

    public int getSourceTon() { return sourceTon; }
    public int getSourceNpi() { return sourceNpi; }
    public String getSourceAddr() { return sourceAddr; }

    public void setDestination(int ton, int npi, String address)
    {
        destTon = ton;
        destNpi = npi;
        destAddr = address;
    }

    public int getDestTon() { return destTon; }
    public int getDestNpi() { return destNpi; }
    public String getDestAddr() { return destAddr; }
    public int getEsmClass() { return esmClass; }
    public void setEsmClass(int esmClass) { this.esmClass = esmClass; }
    public int getProtocolId() { return protocolId; }
    public void setProtocolId(int protocolId) { this.protocolId = protocolId; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public int getRegistered() { return registered; }
    public void setRegistered(int registered) { this.registered = registered; }
    public int getDataCoding() { return dataCoding; }
    public void setDataCoding(int dataCoding) { this.dataCoding = dataCoding; }
    public byte[] getMessage() { return message; }

    /**
     * The short message; at most 254 octets.
     */
    public void setMessage(byte[] message)
    {
        // The limit follows from writeShortMessageBody writing the length into a single octet.
        // Null becomes an empty array, and any other array is kept by reference, not copied.
        if (message != null && message.length > 254)
            throw new SMPPRuntimeException("short message of " + message.length + " octets is longer than 254");
        this.message = message != null ? message : new byte[0];
    }

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }

    /**
     * Sets an optional parameter; a null value removes it.
     *
     * @throws BadValueTypeException when the value's class does not suit the tag's type
     * @throws InvalidSizeForValueException when the value's length is outside the tag's bounds
     */
    public void setOptionalParameter(Tag tag, Object value) throws BadValueTypeException, InvalidSizeForValueException
    {
        // For an empty-type tag, a null value stays as a present entry: isSet reports it while
        // getOptionalParameter still returns null.
        if (value == null && tag.getType() != Tag.TYPE_EMPTY) {
            optional.remove(tag);
            return;
        }
        // Encoding first checks the value against the tag, so a value that throws is never stored
        // and the map keeps its previous entry.
        tag.encode(value);
        optional.put(tag, value);
    }

    public Object getOptionalParameter(Tag tag)
    {
        return optional.get(tag);
    }

    public boolean isSet(Tag tag)
    {
        return optional.containsKey(tag);
    }

    /**
     * A copy with its own optional parameters, not on any list.
     */
    public Object clone()
    {
        try {
            // Object.clone copies fields shallowly, so the map is replaced to keep parameter
            // changes apart, while the message array stays shared with the original.
            SMPPPacket copy = (SMPPPacket) super.clone();
            copy.optional = new LinkedHashMap<Tag, Object>(optional);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new SMPPRuntimeException(e.toString());
        }
    }

    /**
     * The whole PDU as it goes on the wire.
     */
    public byte[] toBytes()
    {
        // The body is built first because command_length, the first header field, must include its
        // size.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeBody(body);
        try {
            for (Map.Entry<Tag, Object> entry : optional.entrySet()) {
                // Each parameter goes out as a 2-octet tag, a 2-octet length and the value, so a
                // 3-octet value adds 7 octets to the body.
                byte[] value = entry.getKey().encode(entry.getValue());
                writeInt(body, entry.getKey().intValue(), 2);
                writeInt(body, value.length, 2);
                body.write(value, 0, value.length);
            }
        } catch (BadValueTypeException | InvalidSizeForValueException e) {
            throw new SMPPRuntimeException(e.getMessage());
        }
        ByteArrayOutputStream pdu = new ByteArrayOutputStream(16 + body.size());
        // command_length counts the 16 header octets too. An enquire_link with no parameters is 16
        // octets: 0x00000010, then 0x00000015, then the status and the sequence number.
        writeInt(pdu, 16 + body.size(), 4);
        writeInt(pdu, commandId, 4);
        writeInt(pdu, commandStatus, 4);
        writeInt(pdu, sequenceNum, 4);
        pdu.write(body.toByteArray(), 0, body.size());
        return pdu.toByteArray();
    }

    /**
     * Reads the status, sequence number, body and optional parameters that follow the command id.
     */
    public void readFrom(ByteBuffer pdu)
    {
        // The buffer must be positioned just after command_id and limited to this PDU, because
        // everything up to its limit is read as body and parameters.
        commandStatus = pdu.getInt();
        sequenceNum = pdu.getInt();
        if (pdu.hasRemaining())
            readBody(pdu);
        // A parameter needs at least its 4-octet tag and length, so 1 to 3 trailing octets are
        // left unread. Tag and length are masked to read as 0 to 65535.
        while (pdu.remaining() >= 4) {
            int id = pdu.getShort() & 0xFFFF;
            byte[] value = new byte[pdu.getShort() & 0xFFFF];
            pdu.get(value);
            Tag tag = Tag.getTag(id);
            // Ids that Tag.getTag does not know are kept through Tag.undefined rather than
            // dropped.
            if (tag == null)
                tag = Tag.undefined(id);
            // Entries already in the map are not cleared, so reading into a used packet adds to
            // its parameters.
            optional.put(tag, tag.decode(value));
        }
    }

    /** Writes the mandatory body; none by default. */
    protected void writeBody(ByteArrayOutputStream out)
    {
    }

    /** Reads the mandatory body; none by default. */
    protected void readBody(ByteBuffer in)
    {
    }

    /**
     * The body of submit_sm and deliver_sm.
     */
    protected void writeShortMessageBody(ByteArrayOutputStream out)
    {
        // The field order must match readShortMessageBody exactly, since the wire format carries
        // no field names.
        writeRouting(out);
        writeInt(out, protocolId, 1);
        writeInt(out, priority, 1);
        writeCString(out, scheduleDeliveryTime);
        writeCString(out, validityPeriod);
        writeInt(out, registered, 1);
        writeInt(out, replaceIfPresent, 1);
        writeInt(out, dataCoding, 1);
        writeInt(out, defaultMessage, 1);
        // sm_length is one octet, which is why setMessage limits the message to 254 octets.
        writeInt(out, message.length, 1);
        out.write(message, 0, message.length);
    }

    protected void readShortMessageBody(ByteBuffer in)
    {
        readRouting(in);
        protocolId = in.get() & 0xFF;
        priority = in.get() & 0xFF;
        scheduleDeliveryTime = readCString(in);
        validityPeriod = readCString(in);
        registered = in.get() & 0xFF;
        replaceIfPresent = in.get() & 0xFF;
        dataCoding = in.get() & 0xFF;
        defaultMessage = in.get() & 0xFF;
        // in.get(byte[]) throws BufferUnderflowException when fewer octets remain than sm_length
        // claims.
        message = new byte[in.get() & 0xFF];
        in.get(message);
    }

    /**
     * The fields that open the body of submit_sm, deliver_sm and data_sm: service type, source
     * and destination addresses, esm_class.
     */
    protected void writeRouting(ByteArrayOutputStream out)
    {
        writeCString(out, serviceType);
        writeAddress(out, sourceTon, sourceNpi, sourceAddr);
        writeAddress(out, destTon, destNpi, destAddr);
        writeInt(out, esmClass, 1);
    }

    protected void readRouting(ByteBuffer in)
    {
        serviceType = readCString(in);
        sourceTon = in.get() & 0xFF;
        sourceNpi = in.get() & 0xFF;
        sourceAddr = readCString(in);
        destTon = in.get() & 0xFF;
        destNpi = in.get() & 0xFF;
        destAddr = readCString(in);
        esmClass = in.get() & 0xFF;
    }

    protected static void writeAddress(ByteArrayOutputStream out, int ton, int npi, String address)
    {
        writeInt(out, ton, 1);
        writeInt(out, npi, 1);
        writeCString(out, address);
    }

    protected static void writeInt(ByteArrayOutputStream out, int value, int octets)
    {
        // Writes big-endian, one octet per step, keeping the low 8 bits. writeInt(out, 0x0103, 2)
        // writes 0x01 then 0x03, and a value of 300 written as one octet becomes 44.
        for (int shift = 8 * (octets - 1); shift >= 0; shift -= 8)
            out.write(value >>> shift);
    }

    protected static void writeCString(ByteArrayOutputStream out, String text)
    {
        if (text != null) {
            // ISO-8859-1 maps each character to one octet and replaces characters outside it with
            // '?'. A null string still writes the terminating NUL.
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
    }

    /**
     * A NUL-terminated string; "" when the body has ended.
     */
    protected static String readCString(ByteBuffer in)
    {
        StringBuilder text = new StringBuilder();
        while (in.hasRemaining()) {
            // Each octet becomes the char with the same code, which reverses the ISO-8859-1
            // encoding in writeCString. The NUL is consumed but not included.
            int c = in.get() & 0xFF;
            if (c == 0)
                break;
            text.append((char) c);
        }
        return text.toString();
    }

    public String toString()
    {
        // The message id and destination appear only when non-empty, so header-only PDUs print
        // just the id, status and sequence number.
        return getClass().getSimpleName() + "(id=0x" + Integer.toHexString(commandId) + ", status=" + commandStatus
                + ", seq=" + sequenceNum + (messageId.isEmpty() ? "" : ", message_id=" + messageId)
                + (destAddr.isEmpty() ? "" : ", dest=" + destAddr) + ")";
    }
}
