// Stand-in for CryptoPro JCP's ASN.1 type RevocationValues (CAdES); only ocspVals are read.
package ru.CryptoPro.JCP.ASN.ETS_ElectronicSignatureFormats_97Syntax;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1SeqOf;
import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import ru.CryptoPro.JCP.ASN.PKIXOCSP.BasicOCSPResponse;

public class RevocationValues extends Asn1Type {

    public Asn1SeqOf<BasicOCSPResponse> ocspVals;

    /**
     * Only ocspVals is decoded, while the JCP class also has crlVals and otherRevVals.
     */
    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        org.bouncycastle.asn1.ocsp.BasicOCSPResponse[] ocsp =
                org.bouncycastle.asn1.esf.RevocationValues.getInstance(e).getOcspVals();
        ocspVals = ocsp == null ? null
                : read(new Asn1SeqOf<>(BasicOCSPResponse::new, BasicOCSPResponse[]::new, false, 0), new DERSequence(ocsp));
    }
}
