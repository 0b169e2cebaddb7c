// Stand-in for CryptoPro JCP's ASN.1 value constants of PKIX1Explicit88 (the one Sign uses).
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

public class ALL_PKIX1Explicit88Values {

    public static final int[] id_aa_signingCertificateV2 = {1, 2, 840, 113549, 1, 9, 16, 2, 47};
}
