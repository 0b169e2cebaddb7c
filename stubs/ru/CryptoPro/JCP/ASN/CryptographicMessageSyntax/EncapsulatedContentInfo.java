// Stand-in for CryptoPro JCP's ASN.1 type EncapsulatedContentInfo; eContent is null for detached data.
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;

public class EncapsulatedContentInfo extends Asn1Type {

    public Asn1ObjectIdentifier eContentType;
    public Asn1OctetString eContent;

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        org.bouncycastle.asn1.cms.ContentInfo ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(e);
        eContentType = read(new Asn1ObjectIdentifier(), ci.getContentType());
        eContent = read(new Asn1OctetString(), ci.getContent());
    }
}
