// Stand-in for CryptoPro JCP's ru.CryptoPro.JCP.tools.AlgorithmUtility: key algorithm names to GOST key OIDs.
package ru.CryptoPro.JCP.tools;

public class AlgorithmUtility {

    public static String keyAlgToKeyAlgorithmOid(String keyAlgorithm) {
        switch (keyAlgorithm) {
            case "GOST3410_2012_256":
                return "1.2.643.7.1.1.1.1";
            case "GOST3410_2012_512":
                return "1.2.643.7.1.1.1.2";
            case "GOST3410EL":
                return "1.2.643.2.2.19";
            default:
                throw new IllegalArgumentException("Unknown key algorithm: " + keyAlgorithm);
        }
    }
}
