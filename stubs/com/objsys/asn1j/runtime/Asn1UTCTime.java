// Stand-in for the Objective Systems ASN.1 runtime's UTCTime (CryptoPro JCP), over BouncyCastle's.
package com.objsys.asn1j.runtime;

import java.util.Calendar;

import org.bouncycastle.asn1.ASN1UTCTime;

public class Asn1UTCTime extends Asn1Time {

    public void setTime(Calendar time) {
        asn = new ASN1UTCTime(time.getTime());
    }
}
