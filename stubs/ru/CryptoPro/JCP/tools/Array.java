// Stand-in for CryptoPro JCP's byte array helpers ru.CryptoPro.JCP.tools.Array.
package ru.CryptoPro.JCP.tools;

import org.bouncycastle.util.encoders.Hex;

public class Array {

    public static String toHexString(byte[] data) {
        return Hex.toHexString(data);
    }
}
