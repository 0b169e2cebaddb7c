// Stand-in for the Objective Systems ASN.1 runtime's BER encode buffer (CryptoPro JCP): collects the encoded bytes.
package com.objsys.asn1j.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Asn1BerEncodeBuffer {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    void write(byte[] data) {
        out.writeBytes(data);
    }

    public byte[] getMsgCopy() {
        return out.toByteArray();
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(getMsgCopy());
    }
}
