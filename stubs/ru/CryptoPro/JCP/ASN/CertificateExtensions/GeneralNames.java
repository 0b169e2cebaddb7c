// Stand-in for CryptoPro JCP's ASN.1 type GeneralNames: SEQUENCE OF GeneralName.
package ru.CryptoPro.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1SeqOf;

public class GeneralNames extends Asn1SeqOf<GeneralName> {

    public GeneralNames() {
        super(GeneralName::new, GeneralName[]::new, false, 0);
    }

    public GeneralNames(GeneralName[] elements) {
        this();
        this.elements = elements;
    }
}
