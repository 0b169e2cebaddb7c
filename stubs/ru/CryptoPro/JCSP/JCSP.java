/*
 * Stand-in for the CryptoPro JCSP provider (not served by any registry). It offers the services the app
 * uses under the provider name "JCSP" and hands the work on to a private BouncyCastle provider:
 * the HDIMAGE key store (PKCS#12 files in one folder), GOST R 34.10/34.11 signatures and digests, and an
 * X.509 certificate factory whose certificates name their GOST keys as JCSP does.
 */
package ru.CryptoPro.JCSP;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JCSP extends Provider {
    static final Provider BC = new BouncyCastleProvider();

    public JCSP() {
        super("JCSP", 1.0, "JCSP stand-in on BouncyCastle");
        put("KeyStore.HDIMAGE", HDImage.class.getName());
        put("CertificateFactory.X.509", X509Factory.class.getName());
        bc("Signature", "GOST3411_2012_256withGOST3410_2012_256", "GOST3411-2012-256WITHECGOST3410-2012-256", "1.2.643.7.1.1.3.2");
        bc("Signature", "GOST3411_2012_512withGOST3410_2012_512", "GOST3411-2012-512WITHECGOST3410-2012-512", "1.2.643.7.1.1.3.3");
        bc("Signature", "GOST3411withGOST3410EL", "GOST3411WITHECGOST3410", "1.2.643.2.2.3");
        bc("MessageDigest", "GOST3411_2012_256", "GOST3411-2012-256", "1.2.643.7.1.1.2.2");
        bc("MessageDigest", "GOST3411_2012_512", "GOST3411-2012-512", "1.2.643.7.1.1.2.3");
        bc("MessageDigest", "GOST3411", "GOST3411", "1.2.643.2.2.9");
    }

    /** A service under the JCSP name whose objects are BouncyCastle's (their keys may be any encoded key). */
    private void bc(String type, String name, String bcName, String oid) {
        final Service s = BC.getService(type, bcName);
        putService(new Service(this, type, name, s.getClassName(), Collections.singletonList(oid), null) {
            @Override
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                return s.newInstance(param);
            }
        });
    }

    /** The JCSP key algorithm name of a GOST public key, or null for any other key. */
    static String gostName(PublicKey key) {
        switch (SubjectPublicKeyInfo.getInstance(key.getEncoded()).getAlgorithm().getAlgorithm().getId()) {
            case "1.2.643.7.1.1.1.1":
                return "GOST3410_2012_256";
            case "1.2.643.7.1.1.1.2":
                return "GOST3410_2012_512";
            case "1.2.643.2.2.19":
                return "GOST3410EL";
            default:
                return null;
        }
    }

    static Certificate wrap(Certificate c) {
        String name = gostName(c.getPublicKey());
        return name == null ? c : new GostCertificate((X509Certificate) c, new GostKey(c.getPublicKey(), name));
    }

    static Certificate[] wrap(Certificate[] chain) {
        Certificate[] out = new Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            out[i] = wrap(chain[i]);
        }
        return out;
    }

    public static final class X509Factory extends CertificateFactorySpi {
        private final CertificateFactory cf;

        public X509Factory() throws CertificateException {
            cf = CertificateFactory.getInstance("X.509", BC);
        }

        public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
            return wrap(cf.generateCertificate(in));
        }

        public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
            return Arrays.asList(wrap(cf.generateCertificates(in).toArray(new Certificate[0])));
        }

        public CRL engineGenerateCRL(InputStream in) throws CRLException {
            return cf.generateCRL(in);
        }

        public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
            return cf.generateCRLs(in);
        }

        public CertPath engineGenerateCertPath(List<? extends Certificate> certificates) throws CertificateException {
            return cf.generateCertPath(certificates);
        }
    }

    /** Key containers: every *.pfx / *.p12 (PKCS#12, password "") in the folder "hdimage.dir" (alrotia/keys). */
    public static final class HDImage extends KeyStoreSpi {
        private final Map<String, Key> keys = new HashMap<>();
        private final Map<String, Certificate[]> chains = new HashMap<>();

        /**
         * CryptoPro JCSP reads HDIMAGE from its own key containers. This stub instead ignores the
         * stream and password, clears both maps, and loads every .pfx or .p12 file in the
         * hdimage.dir folder with an empty password. A missing folder gives an empty store, and a
         * file that fails to open stops the whole load with an IOException.
         */
        public void engineLoad(InputStream in, char[] password) throws IOException {
            keys.clear();
            chains.clear();
            File[] files = new File(System.getProperty("hdimage.dir", "alrotia/keys"))
                    .listFiles((dir, n) -> n.endsWith(".pfx") || n.endsWith(".p12"));
            for (File f : files == null ? new File[0] : files) {
                try (InputStream fin = new FileInputStream(f)) {
                    KeyStore p12 = KeyStore.getInstance("PKCS12", BC);
                    p12.load(fin, new char[0]);
                    for (String alias : Collections.list(p12.aliases())) {
                        if (p12.isKeyEntry(alias)) {
                            keys.put(alias, p12.getKey(alias, new char[0]));
                            chains.put(alias, wrap(p12.getCertificateChain(alias)));
                        } else {
                            chains.put(alias, new Certificate[]{wrap(p12.getCertificate(alias))});
                        }
                    }
                } catch (GeneralSecurityException e) {
                    throw new IOException(f + ": " + e, e);
                }
            }
        }

        /**
         * The password is ignored here, while JCSP checks a container's password before giving out
         * its key; an alias loaded with only a certificate gives null.
         */
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            return chains.get(alias);
        }

        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = chains.get(alias);
            return chain == null ? null : chain[0];
        }

        public Date engineGetCreationDate(String alias) {
            return null;
        }

        public Enumeration<String> engineAliases() {
            return Collections.enumeration(chains.keySet());
        }

        public boolean engineContainsAlias(String alias) {
            return chains.containsKey(alias);
        }

        public int engineSize() {
            return chains.size();
        }

        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        public boolean engineIsCertificateEntry(String alias) {
            return chains.containsKey(alias) && !keys.containsKey(alias);
        }

        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate[]> e : chains.entrySet()) {
                if (e.getValue()[0].equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        /**
         * JCSP can write new key containers into HDIMAGE, but every write in this stub throws, so
         * keys only arrive as PKCS#12 files placed in the folder before a load.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("HDIMAGE is read-only here");
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("HDIMAGE is read-only here");
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("HDIMAGE is read-only here");
        }

        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("HDIMAGE is read-only here");
        }

        public void engineStore(OutputStream out, char[] password) throws IOException {
            throw new IOException("HDIMAGE is read-only here");
        }
    }

    /** A BouncyCastle public key under its JCSP algorithm name. */
    private static final class GostKey implements PublicKey {
        private final PublicKey key;
        private final String name;

        GostKey(PublicKey key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getAlgorithm() {
            return name;
        }

        public String getFormat() {
            return key.getFormat();
        }

        public byte[] getEncoded() {
            return key.getEncoded();
        }

        public boolean equals(Object o) {
            return o instanceof Key && Arrays.equals(getEncoded(), ((Key) o).getEncoded());
        }

        public int hashCode() {
            return Arrays.hashCode(getEncoded());
        }
    }

    /** A BouncyCastle certificate whose public key is a GostKey; everything else is the certificate's own. */
    private static final class GostCertificate extends X509Certificate {
        private final X509Certificate c;
        private final GostKey key;

        GostCertificate(X509Certificate c, GostKey key) {
            this.c = c;
            this.key = key;
        }

        private static PublicKey bc(PublicKey k) {
            return k instanceof GostKey ? ((GostKey) k).key : k;
        }

        public PublicKey getPublicKey() {
            return key;
        }

        public void verify(PublicKey k) throws CertificateException, NoSuchAlgorithmException,
                InvalidKeyException, NoSuchProviderException, SignatureException {
            c.verify(bc(k));
        }

        public void verify(PublicKey k, String provider) throws CertificateException, NoSuchAlgorithmException,
                InvalidKeyException, NoSuchProviderException, SignatureException {
            c.verify(bc(k), provider);
        }

        public void verify(PublicKey k, Provider provider) throws CertificateException, NoSuchAlgorithmException,
                InvalidKeyException, SignatureException {
            c.verify(bc(k), provider);
        }

        public byte[] getEncoded() throws CertificateEncodingException {
            return c.getEncoded();
        }

        public String toString() {
            return c.toString();
        }

        public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
            c.checkValidity();
        }

        public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
            c.checkValidity(date);
        }

        public int getVersion() {
            return c.getVersion();
        }

        public BigInteger getSerialNumber() {
            return c.getSerialNumber();
        }

        public Principal getIssuerDN() {
            return c.getIssuerDN();
        }

        public Principal getSubjectDN() {
            return c.getSubjectDN();
        }

        public Date getNotBefore() {
            return c.getNotBefore();
        }

        public Date getNotAfter() {
            return c.getNotAfter();
        }

        public byte[] getTBSCertificate() throws CertificateEncodingException {
            return c.getTBSCertificate();
        }

        public byte[] getSignature() {
            return c.getSignature();
        }

        public String getSigAlgName() {
            return c.getSigAlgName();
        }

        public String getSigAlgOID() {
            return c.getSigAlgOID();
        }

        public byte[] getSigAlgParams() {
            return c.getSigAlgParams();
        }

        public boolean[] getIssuerUniqueID() {
            return c.getIssuerUniqueID();
        }

        public boolean[] getSubjectUniqueID() {
            return c.getSubjectUniqueID();
        }

        public boolean[] getKeyUsage() {
            return c.getKeyUsage();
        }

        public int getBasicConstraints() {
            return c.getBasicConstraints();
        }

        public boolean hasUnsupportedCriticalExtension() {
            return c.hasUnsupportedCriticalExtension();
        }

        public Set<String> getCriticalExtensionOIDs() {
            return c.getCriticalExtensionOIDs();
        }

        public Set<String> getNonCriticalExtensionOIDs() {
            return c.getNonCriticalExtensionOIDs();
        }

        public byte[] getExtensionValue(String oid) {
            return c.getExtensionValue(oid);
        }
    }
}
