/*
 * Stand-in for the CryptoPro JCSP configuration class (not served by any registry). Only the
 * integrity check that License calls is here: it looks at the installed "JCSP" provider.
 */
package ru.CryptoPro.JCSP;

import java.security.Provider;
import java.security.Security;

public final class CSPConfig {
    private static final String[][] REQUIRED_SERVICES = {
            {"KeyStore", "HDIMAGE"},
            {"Signature", "GOST3411_2012_256withGOST3410_2012_256"},
            {"Signature", "GOST3411_2012_512withGOST3410_2012_512"},
            {"Signature", "GOST3411withGOST3410EL"},
    };

    private CSPConfig() {
    }

    public static ProviderInfo getCSPProviderInfo() {
        return new ProviderInfo();
    }

    public static final class ProviderInfo {
        public Integrity getIntegrity() {
            return new Integrity();
        }
    }

    public static final class Integrity {
        /** 0 when the provider "JCSP" is installed and offers every service the app uses, else 1. */
        public int check(boolean full) {
            Provider provider = Security.getProvider("JCSP");
            if (provider == null) {
                return 1;
            }
            for (String[] service : REQUIRED_SERVICES) {
                if (provider.getService(service[0], service[1]) == null) {
                    return 1;
                }
            }
            return 0;
        }
    }
}
