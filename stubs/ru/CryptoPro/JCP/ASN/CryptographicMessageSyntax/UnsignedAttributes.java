// Stand-in for CryptoPro JCP's ASN.1 type UnsignedAttributes: SET OF Attribute.
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1SeqOf;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute;

public class UnsignedAttributes extends Asn1SeqOf<Attribute> {

    public UnsignedAttributes() {
        this(0);
    }

    public UnsignedAttributes(int n) {
        super(Attribute::new, Attribute[]::new, true, n);
    }
}
