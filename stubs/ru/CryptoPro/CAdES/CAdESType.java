/*
 * Stand-in for the CryptoPro CAdES signature type constants (not served by any registry):
 * the three forms com.tallaro.Sign asks for.
 */
package ru.CryptoPro.CAdES;

public final class CAdESType {
    public static final Integer CAdES_BES = 1;
    public static final Integer CAdES_T = 2;
    public static final Integer CAdES_X_Long_Type_1 = 3;

    private CAdESType() {
    }
}
