// Stand-in for CryptoPro JCP's ASN.1 type CertificateValues (CAdES): SEQUENCE OF Certificate.
package ru.CryptoPro.JCP.ASN.ETS_ElectronicSignatureFormats_97Syntax;

import com.objsys.asn1j.runtime.Asn1SeqOf;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Certificate;

public class CertificateValues extends Asn1SeqOf<Certificate> {

    public CertificateValues() {
        super(Certificate::new, Certificate[]::new, false, 0);
    }
}
