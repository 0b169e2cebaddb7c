/*
 * Builds certificate chains from the ROOT and CA folders of KeyStoreImpl, checks them for trust,
 * validity and revocation against the CRL folder, turns certificates into JSON, and reads and
 * writes signature files in DER or Base64. All chain methods share the private chain walk. The
 * walk goes from a certificate to the first candidate whose subject matches its issuer and whose
 * key verifies its signature, and stops at a root, a self-signed certificate, a repeat or a
 * missing issuer. Every call reloads the folders from disk.
 */
package com.tallaro;

import com.facebook.react.bridge.ReactContext;
import com.tallaro.Crls.CrlUtils;
import com.tallaro.IKeyStore.KeyStoreImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class Utils {

    /** The chain from the certificate up to a trusted root (ROOT folder), intermediates from the CA folder. */
    public List<Certificate> buildChainCerts(Certificate cert, ReactContext ctx) throws Exception {
        // Roots are loaded once and passed into chain, so the walk and the trust check use the
        // same list. contains compares certificates by their encoding.
        List<X509Certificate> roots = KeyStoreImpl.ROOT.getCertificates();
        List<X509Certificate> chain = chain((X509Certificate) cert, roots);
        // The walk may stop short, for example at a self-signed root kept only in the CA folder.
        // In that case the last element is not a trusted root and the build fails.
        if (!roots.contains(chain.get(chain.size() - 1))) {
            throw new CertPathBuilderException("No chain to a trusted root for " + ((X509Certificate) cert).getSubjectX500Principal());
        }
        return new ArrayList<Certificate>(chain);
    }

    /** The chain as far as it builds, less a self-signed top (the certificate itself always stays). */
    public List<Certificate> getChainCertWithoutRoot(Certificate cert) throws Exception {
        List<Certificate> chain = new ArrayList<Certificate>(chain((X509Certificate) cert, KeyStoreImpl.ROOT.getCertificates()));
        X509Certificate top = (X509Certificate) chain.get(chain.size() - 1);
        // For example, leaf, CA, self-signed root gives leaf, CA. A self-signed leaf on its own
        // stays because of the size check. A top that is not self-signed, where no issuer was
        // found, is kept.
        if (chain.size() > 1 && top.getSubjectX500Principal().equals(top.getIssuerX500Principal())) {
            chain.remove(chain.size() - 1);
        }
        return chain;
    }

    /**
     * "chainBuilding": true only when the chain reaches a trusted root, every certificate in it is within its
     * validity period and none is revoked by a CRL of its issuer in Constants.USER_CRLS_DIR.
     */
    public static HashMap<String, Boolean> buildChain(X509Certificate cert, ReactContext ctx) throws Exception {
        List<X509Certificate> roots = KeyStoreImpl.ROOT.getCertificates();
        List<X509Certificate> chain = chain(cert, roots);
        // If the chain misses a root, ok starts false and the loop does not run.
        boolean ok = roots.contains(chain.get(chain.size() - 1));
        Collection<X509CRL> crls = CrlUtils.loadCrlStore(Constants.USER_CRLS_DIR).values();
        for (int i = 0; ok && i < chain.size(); i++) {
            X509Certificate c = chain.get(i);
            try {
                c.checkValidity();
            } catch (CertificateException e) {
                ok = false;
            }
            for (X509CRL crl : crls) {
                // The last certificate has no issuer in the chain, so it is never checked against
                // the CRLs. Each other certificate is checked against the next element, its
                // issuer.
                if (i + 1 < chain.size() && isRevoked(c, chain.get(i + 1), crl)) {
                    ok = false;
                }
            }
        }
        HashMap<String, Boolean> result = new HashMap<>();
        result.put("chainBuilding", ok);
        return result;
    }

    public JSONArray getChainCerts(X509Certificate cert, String category, String store, ReactContext ctx) throws Exception {
        JSONArray arr = new JSONArray();
        // The array holds the chain in walk order, leaf first, even when it does not reach a
        // trusted root. Chain members get an empty alias.
        for (X509Certificate c : chain(cert, KeyStoreImpl.ROOT.getCertificates())) {
            arr.put(convertX509CertificateToJSONObject(c, category, store, "", ctx));
        }
        return arr;
    }

    public JSONObject convertX509CertificateToJSONObject(X509Certificate cert, String category, String store, String alias,
                                                         ReactContext ctx) throws Exception {
        JSONObject json = new JSONObject();
        json.put("subject", cert.getSubjectX500Principal().getName());
        json.put("issuer", cert.getIssuerX500Principal().getName());
        // The serial is lowercase hexadecimal without leading zeros, and notBefore and notAfter
        // are epoch milliseconds.
        json.put("serialNumber", cert.getSerialNumber().toString(16));
        json.put("notBefore", cert.getNotBefore().getTime());
        json.put("notAfter", cert.getNotAfter().getTime());
        json.put("publicKeyAlgorithm", cert.getPublicKey().getAlgorithm());
        json.put("signatureAlgorithm", cert.getSigAlgName());
        json.put("category", category);
        json.put("store", store);
        json.put("alias", alias);
        return json;
    }

    /** "DER": the file's bytes; "BASE64": Base64 text, with or without PEM header and footer lines. */
    public byte[] reading_signedFile(String path, String encoding) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        if (isBase64(encoding)) {
            // The regex drops runs like -----BEGIN CMS----- and the next step removes all
            // whitespace. So "-----BEGIN CMS-----\r\nMIIB\nAP8=\n-----END CMS-----" leaves
            // "MIIBAP8=" for the decoder.
            String text = new String(bytes, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", "");
            return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
        }
        return bytes;
    }

    public void writingInFileSignData(byte[] data, String path, String encoding) throws IOException {
        // Base64 output is a single line with no PEM header, so reading it back as DER gives the
        // text itself.
        Files.write(Paths.get(path), isBase64(encoding) ? Base64.getEncoder().encode(data) : data);
    }

    public boolean isExistFile(String path) {
        return new File(path).isFile();
    }

    /**
     * Case is ignored; any other value, including null or "PEM", throws.
     */
    private static boolean isBase64(String encoding) {
        if ("BASE64".equalsIgnoreCase(encoding)) {
            return true;
        } else if ("DER".equalsIgnoreCase(encoding)) {
            return false;
        }
        throw new IllegalArgumentException("Unknown encoding: " + encoding);
    }

    /** From the certificate up through issuers found in the CA and ROOT folders, ending at a root or where none is found. */
    private static List<X509Certificate> chain(X509Certificate cert, List<X509Certificate> roots) throws Exception {
        // CA certificates come before roots, and issuerOf returns the first match.
        List<X509Certificate> issuers = new ArrayList<>(KeyStoreImpl.CA.getCertificates());
        issuers.addAll(roots);
        List<X509Certificate> chain = new ArrayList<>();
        X509Certificate c = cert;
        // The contains check stops a cycle where certificates name each other as issuer. The start
        // certificate is always added, so the list is never empty.
        while (c != null && !chain.contains(c)) {
            chain.add(c);
            if (roots.contains(c) || c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                break;
            }
            c = issuerOf(c, issuers);
        }
        return chain;
    }

    private static X509Certificate issuerOf(X509Certificate cert, List<X509Certificate> candidates) {
        for (X509Certificate c : candidates) {
            // Matching on the name alone could pick a certificate with the same subject but a
            // different key; the signature check rules that out.
            if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && signedBy(cert, c)) {
                return c;
            }
        }
        return null;
    }

    private static boolean signedBy(X509Certificate cert, X509Certificate issuer) {
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * A CRL counts only if it is named after the issuer and signed by the issuer's key. One that
     * fails verification is ignored rather than taken as a revocation.
     */
    private static boolean isRevoked(X509Certificate cert, X509Certificate issuer, X509CRL crl) {
        if (!crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            crl.verify(issuer.getPublicKey());
        } catch (GeneralSecurityException e) {
            return false;
        }
        return crl.isRevoked(cert);
    }
}
