// Stand-in for CryptoPro JCP's ASN.1 type SignerIdentifier (a CHOICE).
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;

public class SignerIdentifier extends Asn1Type {

    private Asn1Type element;

    /**
     * Lacks the JCP class's subjectKeyIdentifier alternative.
     */
    public void set_issuerAndSerialNumber(IssuerAndSerialNumber value) {
        element = value;
    }

    protected ASN1Encodable build() throws IOException {
        return element.toAsn1();
    }
}
