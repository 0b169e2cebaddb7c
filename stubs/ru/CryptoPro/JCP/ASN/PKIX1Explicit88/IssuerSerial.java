// Stand-in for CryptoPro JCP's ASN.1 type IssuerSerial: a decoded one keeps its bytes, a built one encodes as DER.
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import ru.CryptoPro.JCP.ASN.CertificateExtensions.GeneralNames;

public class IssuerSerial extends Asn1Type {

    public GeneralNames issuer;
    public CertificateSerialNumber serialNumber;

    public IssuerSerial() {
    }

    public IssuerSerial(GeneralNames issuer, CertificateSerialNumber serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    protected ASN1Encodable build() throws IOException {
        return new DERSequence(new ASN1Encodable[] {issuer.toAsn1(), serialNumber.toAsn1()});
    }
}
