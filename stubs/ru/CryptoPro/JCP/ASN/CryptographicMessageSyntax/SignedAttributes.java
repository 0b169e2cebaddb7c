// Stand-in for CryptoPro JCP's ASN.1 type SignedAttributes. It encodes as the SET OF that is signed (tag 0x31):
// sorted as DER, or in the order held when needSortSignedAttributes is false.
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1SeqOf;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSet;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute;

public class SignedAttributes extends Asn1SeqOf<Attribute> {

    public boolean needSortSignedAttributes = true;

    public SignedAttributes() {
        this(0);
    }

    public SignedAttributes(int n) {
        super(Attribute::new, Attribute[]::new, true, n);
    }

    protected byte[] encoding() throws IOException {
        return needSortSignedAttributes ? new DERSet(vector()).getEncoded(ASN1Encoding.DER)
                : new DLSet(vector()).getEncoded(ASN1Encoding.DL);
    }
}
