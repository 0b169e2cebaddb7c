// Stand-in for CryptoPro JCP's ASN.1 type GeneralName (a CHOICE, built by its callers).
package ru.CryptoPro.JCP.ASN.CertificateExtensions;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERTaggedObject;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Name;

public class GeneralName extends Asn1Type {

    private static final byte DIRECTORY_NAME = 5;

    private byte choice;
    private Asn1Type element;

    public GeneralName() {
    }

    // choice: the alternative's place in GeneralName counted from 1, so its tag is choice - 1
    public GeneralName(byte choice, Asn1Type element) {
        this.choice = choice;
        this.element = element;
    }

    public void set_directoryName(Name name) {
        choice = DIRECTORY_NAME;
        element = name;
    }

    protected ASN1Encodable build() throws IOException {
        // Only directoryName is tagged EXPLICIT, as Name is itself a CHOICE.
        return new DERTaggedObject(choice == DIRECTORY_NAME, choice - 1, element.toAsn1());
    }
}
