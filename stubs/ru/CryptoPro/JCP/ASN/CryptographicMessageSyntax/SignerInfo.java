// Stand-in for CryptoPro JCP's ASN.1 type SignerInfo (CMS); decoding fills the attributes and the signature.
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;

public class SignerInfo extends Asn1Type {

    public CMSVersion version;
    public SignerIdentifier sid;
    public DigestAlgorithmIdentifier digestAlgorithm;
    public SignedAttributes signedAttrs;
    public SignatureAlgorithmIdentifier signatureAlgorithm;
    public SignatureValue signature;
    public UnsignedAttributes unsignedAttrs;

    /**
     * Only signedAttrs, signature and unsignedAttrs are decoded, while the JCP class decodes every
     * field.
     */
    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        org.bouncycastle.asn1.cms.SignerInfo s = org.bouncycastle.asn1.cms.SignerInfo.getInstance(e);
        signedAttrs = read(new SignedAttributes(), s.getAuthenticatedAttributes());
        signature = new SignatureValue(s.getEncryptedDigest().getOctets());
        unsignedAttrs = read(new UnsignedAttributes(), s.getUnauthenticatedAttributes());
    }
}
