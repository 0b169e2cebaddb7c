// Stand-in for CryptoPro JCP's ASN.1 type ContentInfo (CMS): signed-data content decodes to SignedData.
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

public class ContentInfo extends Asn1Type {

    public Asn1ObjectIdentifier contentType;
    public Asn1Type content;

    /**
     * Takes a BouncyCastle object, while the JCP class decodes from an Asn1BerDecodeBuffer.
     */
    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        org.bouncycastle.asn1.cms.ContentInfo ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(e);
        contentType = read(new Asn1ObjectIdentifier(), ci.getContentType());
        boolean signed = CMSObjectIdentifiers.signedData.equals(ci.getContentType());
        content = read(signed ? new SignedData() : new Asn1OpenType(), ci.getContent());
    }
}
