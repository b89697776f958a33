package com.solritra.common.net.dns;

/**
 * Reads a DNS message: bytes, 16 and 32 bit numbers in network order, and domain names with
 * compression pointers.
 */
final class DnsByteArray
{
    private final byte[] bytes;
    private final int length;
    private int position = 0;

    DnsByteArray(byte[] bytes, int length)
    {
        this.bytes = bytes;
        this.length = length;
    }

    int getPosition()
    {
        return position;
    }

    void setPosition(int position)
    {
        this.position = position;
    }

    int readByte()
    {
        if (position >= length)
            throw new IllegalArgumentException("DNS message ends at " + length);
        return bytes[position++];
    }

    int readShort()
    {
        return ((readByte() & 0xFF) << 8) | (readByte() & 0xFF);
    }

    long readInt()
    {
        return ((long) readShort() << 16) | readShort();
    }

    /**
     * A name as dotted labels without the trailing dot; "" for the root. A compression pointer
     * continues the name elsewhere; reading goes on after the pointer.
     */
    String readName()
    {
        StringBuilder name = new StringBuilder();
        int resumeAt = -1;
        int jumps = 0;
        while (true) {
            int len = readByte() & 0xFF;
            if (len == 0)
                break;
            if ((len & 0xC0) == 0xC0) {
                int target = ((len & 0x3F) << 8) | (readByte() & 0xFF);
                if (++jumps > 64)
                    throw new IllegalArgumentException("DNS name pointer loop");
                if (resumeAt < 0)
                    resumeAt = position;
                position = target;
                continue;
            }
            if (name.length() > 0)
                name.append('.');
            for (int i = 0; i < len; i++)
                name.append((char) (readByte() & 0xFF));
        }
        if (resumeAt >= 0)
            position = resumeAt;
        return name.toString();
    }
}
