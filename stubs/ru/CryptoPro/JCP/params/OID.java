// Stand-in for CryptoPro JCP's object identifier class ru.CryptoPro.JCP.params.OID.
package ru.CryptoPro.JCP.params;

import java.util.Arrays;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;

public class OID {

    public final int[] value;

    public OID(String oid) {
        this(Arrays.stream(oid.split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    public OID(int[] value) {
        this.value = value;
    }

    public boolean eq(int[] other) {
        return Arrays.equals(value, other);
    }

    public String toString() {
        return new Asn1ObjectIdentifier(value).toString();
    }
}
