package com.solritra.smpp.protocol.message.tlv;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.HashMap;

/**
 * An optional parameter (TLV) tag: its id, the kind of value it carries (one of the ISmppTLV
 * codes) and the bounds of the encoded value's length. Known tags are kept in a registry that
 * defineTag adds to.
 */
public final class Tag
{
    public static final int TYPE_EMPTY = 0;
    public static final int TYPE_STRING = 1;
    public static final int TYPE_SHORT = 2;
    public static final int TYPE_INT = 3;
    public static final int TYPE_LONG = 4;
    /** Octets, given as a byte[] or as text of hex digits. */
    public static final int TYPE_HEX_STRING = 5;
    public static final int TYPE_NUMBER_BYTE = 6;
    public static final int TYPE_BITSET = 7;

    private static final HashMap<Integer, Tag> tags = new HashMap<Integer, Tag>();

    public static final Tag SAR_MSG_REF_NUM = defineTag(0x020C, TYPE_SHORT, null, 2, 2);
    public static final Tag SAR_TOTAL_SEGMENTS = defineTag(0x020E, TYPE_NUMBER_BYTE, null, 1, 1);
    public static final Tag SAR_SEGMENT_SEQNUM = defineTag(0x020F, TYPE_NUMBER_BYTE, null, 1, 1);
    public static final Tag MESSAGE_PAYLOAD = defineTag(0x0424, TYPE_HEX_STRING, null, 0, 65535);

    private final int tag;
    private final int type;
    private final int minLength;
    private final int maxLength;

    private Tag(int tag, int type, int minLength, int maxLength)
    {
        this.tag = tag;
        this.type = type;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public static synchronized boolean isTagDefined(int tag)
    {
        return tags.containsKey(tag);
    }

    /**
     * @return the defined tag, or null
     */
    public static synchronized Tag getTag(int tag)
    {
        return tags.get(tag);
    }

    /**
     * Defines a tag, replacing an earlier definition of the same id.
     *
     * @param type one of the ISmppTLV codes
     * @param unused kept for the callers' signature; pass null
     * @param maxLength -1 for no upper bound
     */
    public static synchronized Tag defineTag(int tag, int type, Object unused, int minLength, int maxLength)
    {
        if (type < TYPE_EMPTY || type > TYPE_BITSET)
            throw new IllegalArgumentException("Unknown TLV type " + type);
        Tag defined = new Tag(tag, type, minLength, maxLength);
        tags.put(tag, defined);
        return defined;
    }

    /**
     * A tag read from the wire that nobody defined: its value stays octets.
     */
    public static Tag undefined(int tag)
    {
        return new Tag(tag, TYPE_HEX_STRING, 0, -1);
    }

    public int intValue()
    {
        return tag;
    }

    public int getType()
    {
        return type;
    }

    /**
     * The value's octets on the wire.
     *
     * @throws BadValueTypeException when the value's class does not suit the type
     * @throws InvalidSizeForValueException when the length is out of bounds or the number too big
     */
    public byte[] encode(Object value) throws BadValueTypeException, InvalidSizeForValueException
    {
        byte[] bytes;
        switch (type) {
            case TYPE_EMPTY:
                if (value != null)
                    throw badType(value);
                bytes = new byte[0];
                break;
            case TYPE_STRING:
                if (!(value instanceof String))
                    throw badType(value);
                byte[] text = ((String) value).getBytes(StandardCharsets.ISO_8859_1);
                bytes = new byte[text.length + 1];
                System.arraycopy(text, 0, bytes, 0, text.length);
                break;
            case TYPE_SHORT:
                bytes = number(value, 2);
                break;
            case TYPE_INT:
                bytes = number(value, 4);
                break;
            case TYPE_LONG:
                bytes = number(value, 8);
                break;
            case TYPE_NUMBER_BYTE:
                bytes = number(value, 1);
                break;
            case TYPE_HEX_STRING:
                if (value instanceof byte[])
                    bytes = ((byte[]) value).clone();
                else if (value instanceof String && ((String) value).matches("([0-9A-Fa-f]{2})*"))
                    bytes = hex((String) value);
                else
                    throw badType(value);
                break;
            default:
                if (!(value instanceof BitSet))
                    throw badType(value);
                bytes = ((BitSet) value).toByteArray();
        }
        if (bytes.length < minLength || (maxLength >= 0 && bytes.length > maxLength))
            throw new InvalidSizeForValueException("Length " + bytes.length + " of tag " + this
                    + " is outside " + minLength + ".." + maxLength);
        return bytes;
    }

    /**
     * The value of octets read from the wire, as the type gives it: String, Long (numbers),
     * byte[] or BitSet; null for an empty value.
     */
    public Object decode(byte[] bytes)
    {
        switch (type) {
            case TYPE_EMPTY:
                return null;
            case TYPE_STRING:
                int end = 0;
                while (end < bytes.length && bytes[end] != 0)
                    end++;
                return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
            case TYPE_SHORT:
            case TYPE_INT:
            case TYPE_LONG:
            case TYPE_NUMBER_BYTE:
                return bytes.length == 0 ? 0L : new BigInteger(1, bytes).longValue();
            case TYPE_HEX_STRING:
                return bytes;
            default:
                return BitSet.valueOf(bytes);
        }
    }

    /**
     * A whole number in the given octets, unsigned or two's complement.
     */
    private byte[] number(Object value, int octets) throws BadValueTypeException, InvalidSizeForValueException
    {
        if (!(value instanceof Number) || value instanceof Double || value instanceof Float)
            throw badType(value);
        long n = ((Number) value).longValue();
        if (octets < 8 && (n < -(1L << (8 * octets - 1)) || n >= (1L << (8 * octets))))
            throw new InvalidSizeForValueException(n + " does not fit in " + octets + " octets of tag " + this);
        byte[] all = ByteBuffer.allocate(8).putLong(n).array();
        byte[] bytes = new byte[octets];
        System.arraycopy(all, 8 - octets, bytes, 0, octets);
        return bytes;
    }

    private static byte[] hex(String text)
    {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private BadValueTypeException badType(Object value)
    {
        return new BadValueTypeException("Value " + value + (value != null ? " (" + value.getClass().getName() + ")" : "")
                + " does not suit tag " + this + " of type " + type);
    }

    public boolean equals(Object o)
    {
        return o instanceof Tag && ((Tag) o).tag == tag;
    }

    public int hashCode()
    {
        return tag;
    }

    public String toString()
    {
        return "0x" + Integer.toHexString(tag);
    }
}
