// Stand-in for CryptoPro JCP's ASN.1 type SignedData (CMS); certificates and signer infos keep their bytes.
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1SeqOf;
import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;

public class SignedData extends Asn1Type {

    public Asn1SeqOf<DigestAlgorithmIdentifier> digestAlgorithms;
    public EncapsulatedContentInfo encapContentInfo;
    public Asn1SeqOf<Asn1OpenType> certificates; // CertificateChoices, each kept whole
    public Asn1SeqOf<SignerInfo> signerInfos;

    /**
     * Version and crls are left out, unlike the JCP class, and certificates stay open types rather
     * than CertificateChoices.
     */
    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        org.bouncycastle.asn1.cms.SignedData sd = org.bouncycastle.asn1.cms.SignedData.getInstance(e);
        digestAlgorithms = read(new Asn1SeqOf<>(DigestAlgorithmIdentifier::new, DigestAlgorithmIdentifier[]::new, true, 0),
                sd.getDigestAlgorithms());
        encapContentInfo = read(new EncapsulatedContentInfo(), sd.getEncapContentInfo());
        certificates = read(new Asn1SeqOf<>(Asn1OpenType::new, Asn1OpenType[]::new, true, 0), sd.getCertificates());
        signerInfos = read(new Asn1SeqOf<>(SignerInfo::new, SignerInfo[]::new, true, 0), sd.getSignerInfos());
    }
}
