// Stand-in for CryptoPro JCP's ASN.1 type TBSCertificate: the issuer and serial number, as they came.
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class TBSCertificate extends Asn1Type {

    public CertificateSerialNumber serialNumber;
    public Name issuer;

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        ASN1Sequence s = ASN1Sequence.getInstance(e);
        int i = s.getObjectAt(0) instanceof ASN1TaggedObject ? 1 : 0; // [0] version
        serialNumber = read(new CertificateSerialNumber(), s.getObjectAt(i));
        issuer = read(new Name(), s.getObjectAt(i + 2));
    }
}
