// Stand-in for the Objective Systems ASN.1 runtime's OCTET STRING (CryptoPro JCP), over BouncyCastle's.
package com.objsys.asn1j.runtime;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;

public class Asn1OctetString extends Asn1Type {

    public byte[] value;

    public Asn1OctetString() {
    }

    public Asn1OctetString(byte[] value) {
        this.value = value;
    }

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        value = ASN1OctetString.getInstance(e).getOctets();
    }

    protected ASN1Encodable build() {
        return new DEROctetString(value);
    }
}
