// Stand-in for CryptoPro JCP's ASN.1 type DigestAlgorithmIdentifier.
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

public class DigestAlgorithmIdentifier extends AlgorithmIdentifier {

    public DigestAlgorithmIdentifier() {
    }

    public DigestAlgorithmIdentifier(int[] algorithm) {
        super(algorithm);
    }
}
