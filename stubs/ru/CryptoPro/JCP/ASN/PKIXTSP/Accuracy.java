// Stand-in for CryptoPro JCP's ASN.1 type Accuracy (RFC 3161); seconds left out count as zero, as RFC 3161 says.
package ru.CryptoPro.JCP.ASN.PKIXTSP;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1Integer;
import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

public class Accuracy extends Asn1Type {

    public Asn1Integer seconds;

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        ASN1Integer s = org.bouncycastle.asn1.tsp.Accuracy.getInstance(e).getSeconds();
        seconds = s == null ? new Asn1Integer(0) : read(new Asn1Integer(), s);
    }
}
