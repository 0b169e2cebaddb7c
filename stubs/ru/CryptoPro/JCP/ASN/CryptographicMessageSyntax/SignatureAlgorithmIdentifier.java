// Stand-in for CryptoPro JCP's ASN.1 type SignatureAlgorithmIdentifier.
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

public class SignatureAlgorithmIdentifier extends AlgorithmIdentifier {

    public SignatureAlgorithmIdentifier() {
    }

    public SignatureAlgorithmIdentifier(int[] algorithm) {
        super(algorithm);
    }
}
