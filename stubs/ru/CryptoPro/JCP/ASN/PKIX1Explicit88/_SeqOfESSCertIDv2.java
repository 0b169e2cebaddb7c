// Stand-in for CryptoPro JCP's ASN.1 type _SeqOfESSCertIDv2: SEQUENCE OF ESSCertIDv2.
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1SeqOf;

public class _SeqOfESSCertIDv2 extends Asn1SeqOf<ESSCertIDv2> {

    public _SeqOfESSCertIDv2() {
        this(0);
    }

    public _SeqOfESSCertIDv2(int n) {
        super(ESSCertIDv2::new, ESSCertIDv2[]::new, false, n);
    }
}
