/*
 * Tests Utils against files written into the working directory. GOST 2012-256 keys and
 * certificates are made with Bouncy Castle, written to the CA, ROOT and CRL folders of Constants,
 * and read back by Utils and CrlUtils. JCSP is put first before each test and removed afterwards,
 * together with the folders the tests create.
 */
package com.tallaro;

import static org.junit.Assert.*;

import com.tallaro.Crls.CrlUtils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.*;

import java.io.*;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.*;

import ru.CryptoPro.JCSP.JCSP;

public class CspTest {
    /**
     * Bouncy Castle is passed to each call directly and never registered, so certificates loaded
     * from files are parsed by the installed providers.
     */
    static final Provider BC = new BouncyCastleProvider();
    /**
     * NOW is taken once when the class loads, so all dates in a run share it; DAY is one day in
     * milliseconds.
     */
    static final long NOW = System.currentTimeMillis(), DAY = 86400000L;
    final Utils utils = new Utils();

    static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
        g.initialize(new ECNamedCurveGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        return g.generateKeyPair();
    }

    static ContentSigner signer(KeyPair by) throws Exception {
        return new JcaContentSignerBuilder("GOST3411WITHECGOST3410-2012-256").setProvider(BC).build(by.getPrivate());
    }

    /** As CertificateFactory.getInstance("X.509") gives it. */
    static X509Certificate cert(String subject, KeyPair kp, String issuer, KeyPair by, long to) throws Exception {
        // Each certificate is valid from a day before NOW up to the given time, and its serial
        // comes from nanoTime.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()), new Date(NOW - DAY),
                        new Date(to), new X500Name(subject), kp.getPublic()).build(signer(by)).getEncoded()));
    }

    static void write(String path, byte[] data) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), data);
    }

    static void rm(File f) {
        File[] files = f.listFiles();
        // listFiles gives null for a plain file or a missing path; the empty array lets rm fall
        // through to delete.
        for (File c : files == null ? new File[0] : files) {
            rm(c);
        }
        f.delete();
    }

    @Before
    public void install() {
        // Removing first lets the insert work when JCSP is already present, since insertProviderAt
        // does nothing for a provider that is already installed.
        Security.removeProvider("JCSP");
        Security.insertProviderAt(new JCSP(), 1);
    }

    @After
    public void clean() {
        Security.removeProvider("JCSP");
        for (String dir : new String[]{"alrotia/certs", Constants.USER_CRLS_DIR, "sig"}) {
            rm(new File(dir));
        }
    }

    @Test
    public void signFilesInDerAndBase64() throws Exception {
        byte[] data = {48, -126, 1, 0, -1};
        // The header, the footer and the mixed CR LF line ends must all be stripped for the two
        // Base64 lines to decode into data.
        write("sig/a", "-----BEGIN CMS-----\r\nMIIB\nAP8=\n-----END CMS-----\n".getBytes());
        assertArrayEquals(data, utils.reading_signedFile("sig/a", "BASE64"));
        utils.writingInFileSignData(data, "sig/a", "BASE64");
        // The file now holds bare Base64 text, which DER mode returns unchanged.
        assertEquals("MIIBAP8=", new String(utils.reading_signedFile("sig/a", "DER")));
        assertTrue(utils.isExistFile("sig/a"));
    }

    private static boolean builds(X509Certificate cert) throws Exception {
        // buildChain does not use the context, so null works here.
        return Utils.buildChain(cert, null).get("chainBuilding");
    }

    @Test
    public void chainBuildsOnlyToTrustedRootValidUnrevoked() throws Exception {
        KeyPair rk = keys(), ck = keys(), lk = keys();
        X509Certificate root = cert("CN=Root", rk, "CN=Root", rk, NOW + DAY);
        X509Certificate ca = cert("CN=CA", ck, "CN=Root", rk, NOW + DAY);
        X509Certificate leaf = cert("CN=Leaf", lk, "CN=CA", ck, NOW + DAY);
        // This certificate shares leaf's key; the CRL below lists only this certificate's serial.
        X509Certificate revoked = cert("CN=Gone", lk, "CN=CA", ck, NOW + DAY);
        write(Constants.CA_CERTS_DIR + "/ca.cer", ca.getEncoded());
        write(Constants.CA_CERTS_DIR + "/root.cer", root.getEncoded());
        // The root is not in the root folder.
        assertFalse(builds(leaf));
        assertThrows(Exception.class, () -> utils.buildChainCerts(leaf, null));
        // With the root only in the CA folder, the walk still ends at it as a self-signed
        // certificate. The root is therefore dropped, leaving leaf and CA.
        assertEquals(2, utils.getChainCertWithoutRoot(leaf).size());

        new File(Constants.CA_CERTS_DIR + "/root.cer").delete();
        write(Constants.ROOT_CERTS_DIR + "/root.cer", root.getEncoded());
        assertTrue(builds(leaf));
        assertEquals(Arrays.asList(leaf, ca, root), utils.buildChainCerts(leaf, null));
        assertEquals(Arrays.asList(leaf, ca), utils.getChainCertWithoutRoot(leaf));
        // Expired at NOW − 1 ms, so checkValidity fails.
        assertFalse(builds(cert("CN=Old", lk, "CN=CA", ck, NOW - 1)));

        X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name("CN=CA"), new Date(NOW - DAY));
        // The first CRL has no entries. The builder is reused, so the second CRL holds the same
        // data plus the revoked entry, and both are signed by the CA key.
        write(Constants.USER_CRLS_DIR + "/0.crl", crl.build(signer(ck)).getEncoded());
        crl.addCRLEntry(revoked.getSerialNumber(), new Date(NOW - DAY), CRLReason.keyCompromise);
        write(Constants.USER_CRLS_DIR + "/1.crl", crl.build(signer(ck)).getEncoded());
        // One CRL per file gives the keys "0.crl#0" and "1.crl#0".
        assertEquals(2, CrlUtils.loadCrlStore(Constants.USER_CRLS_DIR).size());
        assertFalse(builds(revoked));
        // The leaf's serial is in neither CRL, so its chain still builds.
        assertTrue(builds(leaf));

        // Index 2 is the root, third in leaf-first order.
        JSONObject top = utils.getChainCerts(leaf, "MY", "HDIMAGE", null).getJSONObject(2);
        assertEquals("CN=Root GOST3410_2012_256", top.get("subject") + " " + top.get("publicKeyAlgorithm"));
    }
}
