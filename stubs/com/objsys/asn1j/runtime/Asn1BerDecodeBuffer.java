// Stand-in for the Objective Systems ASN.1 runtime's BER decode buffer (CryptoPro JCP): BouncyCastle reads the elements.
package com.objsys.asn1j.runtime;

import java.io.EOFException;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

public class Asn1BerDecodeBuffer {

    private final ASN1InputStream in;

    public Asn1BerDecodeBuffer(byte[] data) {
        in = new ASN1InputStream(data);
    }

    ASN1Primitive readObject() throws IOException {
        ASN1Primitive p = in.readObject();
        if (p == null) {
            throw new EOFException("No ASN.1 element to decode");
        }
        return p;
    }
}
