package com.tallaro;

/** Kinds of time-stamp in a signature: on the content, on the signature value, on the CAdES-C data. */
public enum TimestampType {
    CONTENT, SIGNATURE, ESC
}
