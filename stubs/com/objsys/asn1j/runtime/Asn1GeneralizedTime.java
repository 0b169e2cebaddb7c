// Stand-in for the Objective Systems ASN.1 runtime's GeneralizedTime (CryptoPro JCP).
package com.objsys.asn1j.runtime;

public class Asn1GeneralizedTime extends Asn1Time {
}
