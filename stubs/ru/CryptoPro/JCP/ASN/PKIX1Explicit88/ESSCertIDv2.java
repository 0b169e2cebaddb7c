// Stand-in for CryptoPro JCP's ASN.1 type ESSCertIDv2 (RFC 5035).
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

public class ESSCertIDv2 extends Asn1Type {

    public AlgorithmIdentifier hashAlgorithm;
    public CertHash certHash;
    public IssuerSerial issuerSerial;

    public ESSCertIDv2() {
    }

    public ESSCertIDv2(AlgorithmIdentifier hashAlgorithm, CertHash certHash, IssuerSerial issuerSerial) {
        this.hashAlgorithm = hashAlgorithm;
        this.certHash = certHash;
        this.issuerSerial = issuerSerial;
    }

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        ASN1Sequence s = ASN1Sequence.getInstance(e);
        int i = s.getObjectAt(0) instanceof ASN1Sequence ? 1 : 0; // hashAlgorithm DEFAULT id-sha256
        hashAlgorithm = read(new AlgorithmIdentifier(), i == 1 ? s.getObjectAt(0)
                : new org.bouncycastle.asn1.x509.AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
        certHash = read(new CertHash(), s.getObjectAt(i));
        issuerSerial = s.size() > i + 1 ? read(new IssuerSerial(), s.getObjectAt(i + 1)) : null;
    }

    protected ASN1Encodable build() throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(hashAlgorithm.toAsn1());
        v.add(certHash.toAsn1());
        if (issuerSerial != null) {
            v.add(issuerSerial.toAsn1());
        }
        return new DERSequence(v);
    }
}
