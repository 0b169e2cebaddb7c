// Stand-in for CryptoPro JCP's ASN.1 type BasicOCSPResponse (RFC 6960); only tbsResponseData is read.
package ru.CryptoPro.JCP.ASN.PKIXOCSP;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;

public class BasicOCSPResponse extends Asn1Type {

    public ResponseData tbsResponseData;

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        tbsResponseData = read(new ResponseData(),
                org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(e).getTbsResponseData());
    }
}
