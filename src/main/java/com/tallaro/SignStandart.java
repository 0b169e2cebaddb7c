package com.tallaro;

/** The signature types that getSignInfo reports. */
public enum SignStandart {
    CMS, CADES_T, CADES
}
