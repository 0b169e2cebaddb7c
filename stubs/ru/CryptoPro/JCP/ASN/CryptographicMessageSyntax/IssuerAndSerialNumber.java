// Stand-in for CryptoPro JCP's ASN.1 type IssuerAndSerialNumber.
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.CertificateSerialNumber;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Name;

public class IssuerAndSerialNumber extends Asn1Type {

    public Name issuer;
    public CertificateSerialNumber serialNumber;

    /**
     * This constructor needs both fields, while the JCP class also has an empty one.
     */
    public IssuerAndSerialNumber(Name issuer, CertificateSerialNumber serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    protected ASN1Encodable build() throws IOException {
        return new DERSequence(new ASN1Encodable[] {issuer.toAsn1(), serialNumber.toAsn1()});
    }
}
