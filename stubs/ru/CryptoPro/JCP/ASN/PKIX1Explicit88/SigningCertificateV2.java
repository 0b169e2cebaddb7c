// Stand-in for CryptoPro JCP's ASN.1 type SigningCertificateV2 (RFC 5035).
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class SigningCertificateV2 extends Asn1Type {

    /**
     * RFC 5035's optional policies have no field here; CryptoPro's class also holds them.
     */
    public _SeqOfESSCertIDv2 certs;

    public SigningCertificateV2() {
    }

    public SigningCertificateV2(_SeqOfESSCertIDv2 certs) {
        this.certs = certs;
    }

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        certs = read(new _SeqOfESSCertIDv2(), ASN1Sequence.getInstance(e).getObjectAt(0));
    }

    protected ASN1Encodable build() throws IOException {
        return new DERSequence(certs.toAsn1());
    }
}
