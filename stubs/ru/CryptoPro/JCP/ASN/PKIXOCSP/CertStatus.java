// Stand-in for CryptoPro JCP's ASN.1 type CertStatus (RFC 6960), a CHOICE named by getElemName().
package ru.CryptoPro.JCP.ASN.PKIXOCSP;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1Type;
import org.bouncycastle.asn1.ASN1Encodable;

public class CertStatus extends Asn1Type {

    private static final String[] NAMES = {"good", "revoked", "unknown"};

    private int choice;

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        choice = org.bouncycastle.asn1.ocsp.CertStatus.getInstance(e).getTagNo();
    }

    public String getElemName() {
        return NAMES[choice];
    }
}
