// Stand-in for the Objective Systems ASN.1 runtime's INTEGER (CryptoPro JCP), over BouncyCastle's.
package com.objsys.asn1j.runtime;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

public class Asn1Integer extends Asn1Type {

    public long value;

    public Asn1Integer() {
    }

    public Asn1Integer(long value) {
        this.value = value;
    }

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        value = ASN1Integer.getInstance(e).longValueExact();
    }

    protected ASN1Encodable build() {
        return new ASN1Integer(value);
    }
}
