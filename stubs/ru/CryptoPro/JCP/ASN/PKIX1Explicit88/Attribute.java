// Stand-in for CryptoPro JCP's ASN.1 type Attribute (PKIX1Explicit88).
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class Attribute extends Asn1Type {

    public Asn1ObjectIdentifier type;
    public Attribute_values values;

    public Attribute() {
    }

    public Attribute(int[] type, Attribute_values values) {
        this.type = new Asn1ObjectIdentifier(type);
        this.values = values;
    }

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        ASN1Sequence s = ASN1Sequence.getInstance(e);
        type = read(new Asn1ObjectIdentifier(), s.getObjectAt(0));
        values = new Attribute_values(type.toString());
        values.decode(s.getObjectAt(1));
    }

    protected ASN1Encodable build() throws IOException {
        return new DERSequence(new ASN1Encodable[] {type.toAsn1(), values.toAsn1()});
    }
}
