// Stand-in for CryptoPro JCP's ASN.1 type CertificateSerialNumber.
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import java.io.IOException;
import java.math.BigInteger;

import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

public class CertificateSerialNumber extends Asn1Type {

    public BigInteger value;

    public CertificateSerialNumber() {
    }

    public CertificateSerialNumber(BigInteger value) {
        this.value = value;
    }

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        value = ASN1Integer.getInstance(e).getValue();
    }

    protected ASN1Encodable build() {
        return new ASN1Integer(value);
    }

    public String toString() {
        return value.toString();
    }
}
