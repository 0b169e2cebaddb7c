// Stand-in for CryptoPro JCP's ASN.1 type Attribute_values: the values decode to the type their attribute type names.
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1SeqOf;
import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import ru.CryptoPro.JCP.ASN.ETS_ElectronicSignatureFormats_97Syntax.CertificateValues;
import ru.CryptoPro.JCP.ASN.ETS_ElectronicSignatureFormats_97Syntax.RevocationValues;
import ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken;

public class Attribute_values extends Asn1SeqOf<Asn1Type> {

    private String type = "";

    public Attribute_values(int n) {
        super(null, Asn1Type[]::new, true, n);
    }

    Attribute_values(String type) {
        this(0);
        this.type = type;
    }

    protected Asn1Type element(ASN1Encodable e) throws IOException {
        switch (type) {
            case "1.2.840.113549.1.9.3":
                return read(new Asn1ObjectIdentifier(), e);
            case "1.2.840.113549.1.9.4":
                return read(new Asn1OctetString(), e);
            case "1.2.840.113549.1.9.5":
                return read(new Time(), e);
            case "1.2.840.113549.1.9.16.2.47":
                return read(new SigningCertificateV2(), e);
            case "1.2.840.113549.1.9.16.2.14":
            case "1.2.840.113549.1.9.16.2.20":
            case "1.2.840.113549.1.9.16.2.25":
                return read(new TimeStampToken(), e);
            case "1.2.840.113549.1.9.16.2.23":
                return read(new CertificateValues(), e);
            case "1.2.840.113549.1.9.16.2.24":
                return read(new RevocationValues(), e);
            default:
                return read(new Asn1OpenType(), e);
        }
    }
}
