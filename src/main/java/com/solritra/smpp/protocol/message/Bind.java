/*
 * Encodes and decodes all three bind requests with one class, because the command id given to the
 * constructor decides which one it is. writeBody and readBody handle the same fields in the same
 * order, so a Bind written by toBytes reads back field for field.
 */
package com.solritra.smpp.protocol.message;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A bind_transmitter, bind_receiver or bind_transceiver request.
 */
public class Bind extends SMPPRequest
{
    private String systemId = "";
    private String password = "";
    private String systemType = "";
    /**
     * 0x34 is the interface_version octet for SMPP 3.4. It is written as one octet, so only the
     * low 8 bits of a larger value are kept.
     */
    private int interfaceVersion = 0x34;
    private int addrTon = 0;
    private int addrNpi = 0;
    private String addressRange = "";

    public Bind(int commandId)
    {
        super(commandId);
    }

    public void setLogin(String systemId, String password, String systemType)
    {
        this.systemId = systemId;
        this.password = password;
        this.systemType = systemType;
    }

    public void setAddressRange(int ton, int npi, String addressRange)
    {
        this.addrTon = ton;
        this.addrNpi = npi;
        this.addressRange = addressRange;
    }

    public void setInterfaceVersion(int interfaceVersion)
    {
        this.interfaceVersion = interfaceVersion;
    }

    public String getSystemId()
    {
        return systemId;
    }

    protected void writeBody(ByteArrayOutputStream out)
    {
        writeCString(out, systemId);
        writeCString(out, password);
        writeCString(out, systemType);
        writeInt(out, interfaceVersion, 1);
        writeAddress(out, addrTon, addrNpi, addressRange);
    }

    protected void readBody(ByteBuffer in)
    {
        systemId = readCString(in);
        password = readCString(in);
        systemType = readCString(in);
        // Single-octet fields are masked with 0xFF so that values 128 to 255 read back as positive
        // ints.
        interfaceVersion = in.get() & 0xFF;
        addrTon = in.get() & 0xFF;
        addrNpi = in.get() & 0xFF;
        addressRange = readCString(in);
    }
}
