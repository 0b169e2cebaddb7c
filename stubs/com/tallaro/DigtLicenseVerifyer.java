/*
 * Stand-in for the app-licence verifier (not served by any registry), with only the members that
 * License calls. It refuses by design: no licence is parsed or accepted, so it never returns 1 (valid).
 */
package com.tallaro;

public class DigtLicenseVerifyer {
    /** Result for a licence that does not verify. */
    private static final int INVALID = 0;

    public DigtLicenseVerifyer(String license, String productGuid, String[] productCodes) {
    }

    /** Always INVALID. */
    public int verifyLicense() {
        return INVALID;
    }

    /** A refused licence has no expiration time: always "". */
    public String getExpirationTime() {
        return "";
    }
}
