// Stand-in for CryptoPro JCP's ASN.1 type SignatureValue.
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1OctetString;

public class SignatureValue extends Asn1OctetString {

    public SignatureValue(byte[] value) {
        super(value);
    }
}
