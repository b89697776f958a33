package com.solritra.smpp.protocol.util;

/**
 * This interface describes a message sequence number scheme.
 * The sequence number is part of the SMPP header in all packets.
 * It is used to match responses to requests.
 * A sequence number scheme generates sequence numbers unique to the SMPP connection.
 */
public interface SequenceNumberScheme
{
    /**
     * Marks a scheme that cannot peek. As -1 it falls outside the SMPP sequence number range of 1
     * to 0x7FFFFFFF, so it cannot be mistaken for a real number.
     */
    public static final int PEEK_UNSUPPORTED = -1;

    /**
     * Generates and returns the next sequence number for the connection.
     * @return The next sequence number for the connection
     */
    int nextNumber();

    /**
     * Returns the current sequence number for the connection.
     * @return The current sequence number for the connection
     */
    int peek();

    /**
     * Returns the sequence number for the connection that is the specified offset in the future
     * of the current sequence number.
     *
     * @param offset The offset in the future
     * @return The sequence number for the connection that is the specified offset in the future of this one
     */
    int peek(int offset);

    /**
     * Resets the scheme to its starting number.
     */
    void reset();
}
