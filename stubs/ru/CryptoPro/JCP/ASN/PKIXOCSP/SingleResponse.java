// Stand-in for CryptoPro JCP's ASN.1 type SingleResponse (RFC 6960).
package ru.CryptoPro.JCP.ASN.PKIXOCSP;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1GeneralizedTime;
import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;

public class SingleResponse extends Asn1Type {

    public CertStatus certStatus;
    public Asn1GeneralizedTime thisUpdate;
    public Asn1GeneralizedTime nextUpdate;

    /**
     * Leaves out certID and singleExtensions, which CryptoPro's SingleResponse also carries.
     */
    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        org.bouncycastle.asn1.ocsp.SingleResponse r = org.bouncycastle.asn1.ocsp.SingleResponse.getInstance(e);
        certStatus = read(new CertStatus(), r.getCertStatus());
        thisUpdate = read(new Asn1GeneralizedTime(), r.getThisUpdate());
        nextUpdate = read(new Asn1GeneralizedTime(), r.getNextUpdate());
    }
}
