// Stand-in for the Objective Systems ASN.1 runtime's NULL (CryptoPro JCP).
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERNull;

public class Asn1Null extends Asn1Type {

    protected ASN1Encodable build() {
        return DERNull.INSTANCE;
    }
}
