// Part of the stand-in for the Objective Systems ASN.1 runtime: a SEQUENCE OF or SET OF one type.
package com.objsys.asn1j.runtime;

import java.io.IOException;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;

public class Asn1SeqOf<T extends Asn1Type> extends Asn1Type {

    public T[] elements;
    private final Supplier<T> type;
    private final IntFunction<T[]> array;
    private final boolean set;

    public Asn1SeqOf(Supplier<T> type, IntFunction<T[]> array, boolean set, int n) {
        this.type = type;
        this.array = array;
        this.set = set;
        elements = array.apply(n);
    }

    public void decode(ASN1Encodable e) throws IOException {
        super.decode(e);
        ASN1Encodable[] a = asn instanceof ASN1Set ? ((ASN1Set) asn).toArray() : ASN1Sequence.getInstance(asn).toArray();
        elements = array.apply(a.length);
        for (int i = 0; i < a.length; i++) {
            elements[i] = element(a[i]);
        }
    }

    protected T element(ASN1Encodable e) throws IOException {
        return read(type.get(), e);
    }

    protected ASN1EncodableVector vector() throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (T t : elements) {
            v.add(t.toAsn1());
        }
        return v;
    }

    protected ASN1Encodable build() throws IOException {
        return set ? new DERSet(vector()) : new DERSequence(vector());
    }
}
