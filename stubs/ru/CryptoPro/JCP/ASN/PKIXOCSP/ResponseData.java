// Stand-in for CryptoPro JCP's ASN.1 type ResponseData (RFC 6960); only the responses are read.
package ru.CryptoPro.JCP.ASN.PKIXOCSP;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1SeqOf;
import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;

public class ResponseData extends Asn1Type {

    public Asn1SeqOf<SingleResponse> responses;

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        responses = read(new Asn1SeqOf<>(SingleResponse::new, SingleResponse[]::new, false, 0),
                org.bouncycastle.asn1.ocsp.ResponseData.getInstance(e).getResponses());
    }
}
