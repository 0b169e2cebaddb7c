// Stand-in for CryptoPro JCP's ASN.1 type CMSVersion.
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Integer;

public class CMSVersion extends Asn1Integer {

    public CMSVersion(long value) {
        super(value);
    }
}
