// Stand-in for CryptoPro JCP's ASN.1 type Certificate (PKIX1Explicit88).
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

public class Certificate extends Asn1Type {

    public TBSCertificate tbsCertificate;

    /**
     * Decodes only tbsCertificate, while the JCP class also holds signatureAlgorithm and
     * signature.
     */
    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        tbsCertificate = read(new TBSCertificate(), ASN1Sequence.getInstance(e).getObjectAt(0));
    }
}
