// Stand-in for CryptoPro JCP's ASN.1 type Time (PKIX1Explicit88): a CHOICE of UTCTime and GeneralizedTime.
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1GeneralizedTime;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.Asn1UTCTime;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1UTCTime;

public class Time extends Asn1Type {

    private Asn1Type element;

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        element = read(asn instanceof ASN1UTCTime ? new Asn1UTCTime() : new Asn1GeneralizedTime(), e);
    }

    /**
     * Only a UTCTime can be set here; CryptoPro's CHOICE class can also take a GeneralizedTime.
     */
    public void set_utcTime(Asn1UTCTime time) {
        element = time;
    }

    public Asn1Type getElement() {
        return element;
    }

    protected ASN1Encodable build() throws IOException {
        return element.toAsn1();
    }
}
