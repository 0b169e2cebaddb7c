// Stand-in for CryptoPro JCP's ASN.1 type AlgorithmIdentifier.
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class AlgorithmIdentifier extends Asn1Type {

    public Asn1ObjectIdentifier algorithm;
    public Asn1Type parameters;

    public AlgorithmIdentifier() {
    }

    public AlgorithmIdentifier(int[] algorithm) {
        this.algorithm = new Asn1ObjectIdentifier(algorithm);
    }

    /**
     * Parameters are skipped and stay null, unlike the JCP class, which decodes them too.
     */
    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        algorithm = read(new Asn1ObjectIdentifier(), ASN1Sequence.getInstance(e).getObjectAt(0));
    }

    protected ASN1Encodable build() throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(algorithm.toAsn1());
        if (parameters != null) {
            v.add(parameters.toAsn1());
        }
        return new DERSequence(v);
    }
}
