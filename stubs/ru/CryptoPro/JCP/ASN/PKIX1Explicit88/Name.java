// Stand-in for CryptoPro JCP's ASN.1 type Name (X.501), kept as it was decoded.
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

public class Name extends Asn1Type {
}
