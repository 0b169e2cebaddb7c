// Stand-in for CryptoPro JCP's ASN.1 type CertHash.
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1OctetString;

public class CertHash extends Asn1OctetString {

    public CertHash() {
    }

    public CertHash(byte[] value) {
        super(value);
    }
}
