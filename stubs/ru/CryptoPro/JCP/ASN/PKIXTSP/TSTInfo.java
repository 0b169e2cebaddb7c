// Stand-in for CryptoPro JCP's ASN.1 type TSTInfo (RFC 3161), with the fields its callers read.
package ru.CryptoPro.JCP.ASN.PKIXTSP;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1GeneralizedTime;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.CertificateSerialNumber;

public class TSTInfo extends Asn1Type {

    public Asn1ObjectIdentifier policy;
    public CertificateSerialNumber serialNumber;
    public Asn1GeneralizedTime genTime;
    public Accuracy accuracy;

    /**
     * Reads only four fields; the library's TSTInfo also holds version, messageImprint, nonce and
     * the rest.
     */
    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        org.bouncycastle.asn1.tsp.TSTInfo t = org.bouncycastle.asn1.tsp.TSTInfo.getInstance(e);
        policy = read(new Asn1ObjectIdentifier(), t.getPolicy());
        serialNumber = read(new CertificateSerialNumber(), t.getSerialNumber());
        genTime = read(new Asn1GeneralizedTime(), t.getGenTime());
        accuracy = read(new Accuracy(), t.getAccuracy());
    }
}
