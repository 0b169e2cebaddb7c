// Stand-in for the Objective Systems ASN.1 runtime's time base type (CryptoPro JCP): BouncyCastle reads the time.
package com.objsys.asn1j.runtime;

import java.util.Calendar;
import java.util.TimeZone;

import org.bouncycastle.asn1.cms.Time;

public abstract class Asn1Time extends Asn1Type {

    public Calendar getTime() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(Time.getInstance(asn).getDate());
        return c;
    }
}
