// Stand-in for the Objective Systems ASN.1 runtime's open type (CryptoPro JCP): an element of any type, kept whole.
package com.objsys.asn1j.runtime;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public class Asn1OpenType extends Asn1Type {

    private byte[] data;

    public Asn1OpenType() {
    }

    public Asn1OpenType(byte[] data) {
        this.data = data;
    }

    protected ASN1Encodable build() throws IOException {
        return ASN1Primitive.fromByteArray(data);
    }
}
