// Stand-in for the Objective Systems ASN.1 runtime's OBJECT IDENTIFIER (CryptoPro JCP), over BouncyCastle's.
package com.objsys.asn1j.runtime;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class Asn1ObjectIdentifier extends Asn1Type {

    public int[] value;

    public Asn1ObjectIdentifier() {
    }

    public Asn1ObjectIdentifier(int[] value) {
        this.value = value;
    }

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        value = Arrays.stream(ASN1ObjectIdentifier.getInstance(e).getId().split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    protected ASN1Encodable build() {
        return new ASN1ObjectIdentifier(toString());
    }

    public boolean equals(Object o) {
        return o instanceof Asn1ObjectIdentifier && Arrays.equals(value, ((Asn1ObjectIdentifier) o).value);
    }

    public int hashCode() {
        return Arrays.hashCode(value);
    }

    public String toString() {
        return Arrays.stream(value).mapToObj(String::valueOf).collect(Collectors.joining("."));
    }
}
