// Stand-in for CryptoPro JCP's ASN.1 type TimeStampToken (RFC 3161): a ContentInfo holding SignedData.
package ru.CryptoPro.JCP.ASN.PKIXTSP;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.ContentInfo;

public class TimeStampToken extends ContentInfo {

    public TimeStampToken() {
    }

    public TimeStampToken(int[] contentType, Asn1Type content) {
        this.contentType = new Asn1ObjectIdentifier(contentType);
        this.content = content;
    }
}
