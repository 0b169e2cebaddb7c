// Stand-in for the base type of the Objective Systems ASN.1 runtime used by CryptoPro JCP;
// the encoding work is handed to BouncyCastle's ASN.1 classes.
package com.objsys.asn1j.runtime;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

public abstract class Asn1Type {

    // The element as decoded: a decoded value encodes back to the bytes it came from.
    protected ASN1Primitive asn;

    public void decode(Asn1BerDecodeBuffer buffer) throws IOException {
        decode(buffer.readObject());
    }

    // Fills the fields from a BouncyCastle element; types with fields extend it.
    public void decode(ASN1Encodable e) throws IOException {
        asn = e.toASN1Primitive();
    }

    public void encode(Asn1BerEncodeBuffer buffer) throws IOException {
        buffer.write(encoding());
    }

    protected byte[] encoding() throws IOException {
        return asn != null ? asn.getEncoded(ASN1Encoding.DL) : build().toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    public ASN1Primitive toAsn1() throws IOException {
        return asn != null ? asn : build().toASN1Primitive();
    }

    // Builds the element from the fields; the types that are built field by field override it.
    protected ASN1Encodable build() throws IOException {
        throw new IOException(getClass().getSimpleName() + " holds no value to encode");
    }

    protected static <T extends Asn1Type> T read(T t, ASN1Encodable e) throws IOException {
        if (e == null) {
            return null;
        }
        t.decode(e);
        return t;
    }
}
