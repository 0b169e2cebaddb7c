/*
 * Stand-in for the CSP licence check class (not served by any registry), with only the check that
 * License calls. It refuses by design: no serial number is ever licensed here.
 */
package ru.alrotia.ACSP.tools.license;

public final class CSPLicense {
    /** Status of a serial number that is not licensed; 0 would mean licensed. */
    private static final int NOT_LICENSED = 1;

    private CSPLicense() {
    }

    /** Always NOT_LICENSED; the date, days and type buffers are left as they are. */
    public static int check(boolean full, String serialNumber, byte[] licenseDate, int[] expiredThroughDays, int[] licenseType) {
        return NOT_LICENSED;
    }
}
