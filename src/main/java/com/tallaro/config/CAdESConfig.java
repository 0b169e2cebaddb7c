/*
 * Holds the inputs of one CAdES signing run as fields read through getters; only the data and the
 * certificate store can be replaced after construction. When the caller passes null, the
 * constructor works out the digest and encryption algorithm OIDs from the public key's algorithm
 * name. The short constructor therefore always gets derived OIDs.
 */
package com.tallaro.config;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.util.CollectionStore;

import ru.CryptoPro.JCP.tools.AlgorithmUtility;

/**
 * What Sign hands to the CAdES signer: the data, the signature type, the signer's key and chain,
 * the time-stamp service and the attributes. Digest and encryption algorithm OIDs follow from the
 * key when they are not given.
 */
public class CAdESConfig {
    private byte[] inData;
    /**
     * Null when the short constructor is used.
     */
    private byte[] srcData;
    /**
     * Stored and returned unchanged; this class does not interpret it.
     */
    private final int cadesType;
    private CollectionStore collectionStore;
    private final List<Certificate> chainCert;
    private final KeyPair keyPair;
    private final String addressOfTsp;
    private final boolean detach;
    /**
     * The signed and unsigned attribute tables may each be null; the short constructor leaves the
     * unsigned one null.
     */
    private final AttributeTable signAttrTable;
    private final AttributeTable unsignAttrTable;
    private final String digestAlgorithm;
    private final String encryptionAlgorithm;
    private final Set<X509CRL> cRLs;

    public CAdESConfig(byte[] inData, int cadesType, CollectionStore collectionStore, List<Certificate> chainCert,
                       KeyPair keyPair, String addressOfTsp, boolean detach, AttributeTable signAttrTable,
                       Set<X509CRL> cRLs) {
        // The short form passes null for the source data, the unsigned attributes and both
        // algorithms, so both OIDs come from the key.
        this(inData, null, cadesType, collectionStore, chainCert, keyPair, addressOfTsp, detach, signAttrTable,
                null, null, null, cRLs);
    }

    public CAdESConfig(byte[] inData, byte[] srcData, int cadesType, CollectionStore collectionStore,
                       List<Certificate> chainCert, KeyPair keyPair, String addressOfTsp, boolean detach,
                       AttributeTable signAttrTable, AttributeTable unsignAttrTable, String digestAlgorithm,
                       String encryptionAlgorithm, Set<X509CRL> cRLs) {
        this.inData = inData;
        this.srcData = srcData;
        this.cadesType = cadesType;
        this.collectionStore = collectionStore;
        this.chainCert = chainCert;
        this.keyPair = keyPair;
        this.addressOfTsp = addressOfTsp;
        this.detach = detach;
        this.signAttrTable = signAttrTable;
        this.unsignAttrTable = unsignAttrTable;
        // The key pair must not be null, because its public key's algorithm name drives both
        // defaults.
        String keyAlgorithm = keyPair.getPublic().getAlgorithm();
        // For example, a key whose algorithm is "GOST3410_2012_512" gives "1.2.643.7.1.1.2.3"
        // unless the caller supplied a digest OID.
        this.digestAlgorithm = digestAlgorithm != null ? digestAlgorithm : digestOid(keyAlgorithm);
        this.encryptionAlgorithm = encryptionAlgorithm != null ? encryptionAlgorithm : AlgorithmUtility.keyAlgToKeyAlgorithmOid(keyAlgorithm);
        this.cRLs = cRLs;
    }

    // The same names and OIDs as Sign.getDigestOID: GOST R 34.10-2012 (256 and 512) and 34.10-2001.
    private static String digestOid(String keyAlgorithm) {
        // The comparison is exact and case-sensitive; every other name, including a non-GOST
        // algorithm, falls back to the last OID.
        if (keyAlgorithm.equals("GOST3410_2012_512")) {
            return "1.2.643.7.1.1.2.3";
        } else if (keyAlgorithm.equals("GOST3410_2012_256")) {
            return "1.2.643.7.1.1.2.2";
        }
        return "1.2.643.2.2.9";
    }

    /**
     * Returns the array itself, not a copy, so a caller's changes show here.
     */
    public byte[] getInData() {
        return inData;
    }

    /**
     * Replaces the data but keeps the derived algorithms, which depend only on the key.
     */
    public void setInData(byte[] inData) {
        this.inData = inData;
    }

    public byte[] getSrcData() {
        return srcData;
    }

    public int getCadesType() {
        return cadesType;
    }

    public CollectionStore getCollectionStore() {
        return collectionStore;
    }

    public void setCollectionStore(CollectionStore collectionStore) {
        this.collectionStore = collectionStore;
    }

    public List<Certificate> getChainCert() {
        return chainCert;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public String getAddressOfTsp() {
        return addressOfTsp;
    }

    public boolean isDetach() {
        return detach;
    }

    public AttributeTable getSignAttrTable() {
        return signAttrTable;
    }

    public AttributeTable getUnsignAttrTable() {
        return unsignAttrTable;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public Set<X509CRL> getcRLs() {
        return cRLs;
    }
}
