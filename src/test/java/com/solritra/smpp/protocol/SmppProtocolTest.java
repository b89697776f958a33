/*
 * Checks the SMPP protocol layer without an SMSC. The tests cover UCS2 text encoding, writing a
 * PDU and reading it back from its bytes, the message payload fallback of deliver_sm, size and
 * type checks on optional parameters, matching a response to its request by sequence number, and
 * an unbound Connection's packet numbering and refusals. PDUs are read back by taking the length,
 * creating a packet from the command id, and reading the rest.
 */
package com.solritra.smpp.protocol;

import com.solritra.smpp.protocol.message.DeliverSM;
import com.solritra.smpp.protocol.message.GenericNack;
import com.solritra.smpp.protocol.message.SMPPPacket;
import com.solritra.smpp.protocol.message.SubmitSM;
import com.solritra.smpp.protocol.message.SubmitSMResp;
import com.solritra.smpp.protocol.message.tlv.BadValueTypeException;
import com.solritra.smpp.protocol.message.tlv.InvalidSizeForValueException;
import com.solritra.smpp.protocol.message.tlv.Tag;
import com.solritra.smpp.protocol.util.UCS2Encoding;
import com.solritra.smpp.protocol.version.SMPPVersion;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import static org.junit.Assert.*;

public class SmppProtocolTest {

    @Test
    public void ucs2EncodesSixteenBitsACharacter() throws Exception {
        UCS2Encoding ucs2 = new UCS2Encoding();
        byte[] bytes = ucs2.encodeString("Привет");
        // Six characters at two bytes each give 12 bytes; the first character, U+041F, comes out
        // high byte first.
        assertEquals(12, bytes.length);
        assertArrayEquals(new byte[] {0x04, 0x1F}, new byte[] {bytes[0], bytes[1]});
        assertEquals("Привет", ucs2.decodeString(bytes));
        assertEquals(16, ucs2.getEncodingLength());
        // Data coding 8 is SMPP's code for UCS2.
        assertEquals(8, ucs2.getDataCoding());
    }

    @Test
    public void aSubmitSmSurvivesTheWire() throws Exception {
        SubmitSM sent = new SubmitSM();
        sent.setSequenceNum(42);
        sent.setSource(1, 1, "12345");
        sent.setDestination(1, 1, "4479001");
        sent.setEsmClass(0x40);
        sent.setDataCoding(8);
        sent.setMessage(new byte[] {1, 2, 3});
        sent.setOptionalParameter(Tag.SAR_MSG_REF_NUM, -56);
        sent.setOptionalParameter(Tag.SAR_TOTAL_SEGMENTS, 2);
        byte[] wire = sent.toBytes();
        ByteBuffer pdu = ByteBuffer.wrap(wire);
        // The first four bytes hold the whole PDU's length, and the next four hold the command id
        // that create uses to pick the class.
        assertEquals(wire.length, pdu.getInt());

        SMPPPacket read = SMPPPacket.create(pdu.getInt());
        read.readFrom(pdu);
        assertTrue(read instanceof SubmitSM);
        assertEquals(42, read.getSequenceNum());
        assertEquals("4479001", read.getDestAddr());
        assertEquals(0x40, read.getEsmClass());
        assertEquals(8, read.getDataCoding());
        assertArrayEquals(new byte[] {1, 2, 3}, read.getMessage());
        // -56 is stored as an unsigned 16-bit value, since -56 & 0xFFFF = 0xFFC8, and is read back
        // as a Long.
        assertEquals(0xFFC8L, read.getOptionalParameter(Tag.SAR_MSG_REF_NUM));
        assertEquals(2L, read.getOptionalParameter(Tag.SAR_TOTAL_SEGMENTS));
    }

    @Test
    public void aDeliverSmGivesItsMessagePayloadWhenTheShortMessageIsEmpty() throws Exception {
        DeliverSM sent = new DeliverSM();
        // The short message stays empty and only message_payload holds the text, which getMessage
        // then returns.
        sent.setOptionalParameter(Tag.MESSAGE_PAYLOAD, "a long text".getBytes("US-ASCII"));
        ByteBuffer pdu = ByteBuffer.wrap(sent.toBytes());
        // Skips the length field.
        pdu.getInt();
        SMPPPacket read = SMPPPacket.create(pdu.getInt());
        read.readFrom(pdu);
        assertEquals("a long text", new String(read.getMessage(), "US-ASCII"));
    }

    @Test
    public void optionalParametersAreCheckedAgainstTheirTags() throws Exception {
        SubmitSM sm = new SubmitSM();
        try {
            // SAR_TOTAL_SEGMENTS holds one octet, so 300 does not fit; a string is the wrong type
            // for it.
            sm.setOptionalParameter(Tag.SAR_TOTAL_SEGMENTS, 300);
            fail();
        } catch (InvalidSizeForValueException expected) {
        }
        try {
            sm.setOptionalParameter(Tag.SAR_TOTAL_SEGMENTS, "2");
            fail();
        } catch (BadValueTypeException expected) {
        }
        // defineTag registers a string tag 0x1402 of length 1 to 4, after which getTag finds the
        // same object. "longer" has six characters and is refused, while "ab" fits.
        Tag campaign = Tag.defineTag(0x1402, Tag.TYPE_STRING, null, 1, 4);
        assertSame(campaign, Tag.getTag(0x1402));
        try {
            sm.setOptionalParameter(campaign, "longer");
            fail();
        } catch (InvalidSizeForValueException expected) {
        }
        sm.setOptionalParameter(campaign, "ab");
        assertEquals("ab", sm.getOptionalParameter(campaign));
    }

    @Test
    public void responsesQualifyByTheirSequenceNumber() {
        SubmitSM request = new SubmitSM();
        request.setSequenceNum(7);
        assertTrue(request.qualified(new SubmitSMResp(request)));
        // A generic_nack counts as the response when its sequence number matches; a clone of the
        // request is not a response and does not qualify.
        assertTrue(request.qualified(new GenericNack(3, 7)));
        assertFalse(request.qualified(new GenericNack(3, 8)));
        assertFalse(request.qualified(request.clone()));
    }

    @Test
    public void anUnboundConnectionNumbersPacketsButSendsNothing() throws Exception {
        // A backlog of 1 lets the client connect without accept ever being called.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            Connection connection = new Connection(socket);
            // Command ids 4 and 21 (submit_sm and enquire_link) get consecutive sequence numbers
            // from the connection.
            SMPPPacket first = connection.newInstance(4);
            assertEquals(first.getSequenceNum() + 1, connection.newInstance(21).getSequenceNum());
            try {
                // 0x999 is not a known command id.
                connection.newInstance(0x999);
                fail();
            } catch (BadCommandIDException expected) {
            }
            try {
                // Sending before a bind is refused with NotBoundException, and the connection
                // stays in state 0.
                connection.sendRequest((SubmitSM) first);
                fail();
            } catch (NotBoundException expected) {
            }
            assertEquals(0, connection.getState());
        }
        try {
            // 0x35 is not a known version and is refused.
            SMPPVersion.getVersion(0x35);
            fail();
        } catch (SMPPRuntimeException expected) {
        }
    }
}
