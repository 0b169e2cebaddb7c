/*
 * Tests the Sign module against CaServer, which issues GOST certificates and serves time stamps
 * and OCSP on a local port. Class setup starts the server and issues one signing identity. Setup
 * for each test registers JCSP first and writes the content file, PKCS#12 containers under
 * alrotia/keys and the CA root. Teardown clears those folders and the proxy. Sign and coSign check
 * the app licence before anything else, so those tests go through licensed, which makes
 * License.validateAppLicense return true for the span of one call; verifying, inspecting,
 * unsigning and proxy calls need no licence.
 */
package com.tallaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.function.Consumer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ca.CaServer;
import ru.CryptoPro.JCSP.JCSP;

/** The Sign module's methods, on the module created through SecurityPackage as the React Native app does. */
@RunWith(RobolectricTestRunner.class)
public class SignTest {
    /**
     * This is the error sign and coSign pass when License.validateAppLicense is not stubbed, since
     * in a bare test run the licence check fails.
     */
    private static final String LICENCE_ERROR = "java.lang.Exception: A license error has occurred. Please check if the license is installed.";
    /**
     * Used directly and never registered with Security, to build the PKCS#12 files, the CMS
     * signatures made outside the module and the digests.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * Shared by all tests: it is started once in startCa and closed in stopCa, and user is the
     * identity it issued there.
     */
    private static CaServer ca;
    private static KeyStore.PrivateKeyEntry user;

    /**
     * These paths are relative to the working directory, like the alrotia folders the module
     * reads.
     */
    private final File dir = new File("sign");
    private final String data = "sign/data.txt";
    private Sign sign;

    @BeforeClass
    public static void startCa() throws Exception {
        ca = CaServer.start();
        user = ca.issue("User", true);
    }

    @AfterClass
    public static void stopCa() {
        ca.close();
    }

    @Before
    public void setUp() throws Exception {
        // The provider is removed before it is inserted because insertProviderAt does nothing when
        // a provider of the same name is already registered. A stale instance would otherwise stay
        // in place.
        Security.removeProvider("JCSP");
        Security.insertProviderAt(new JCSP(), 1);
        // Index 0 of the created modules is Sign, and LicenseTest takes index 1 as License.
        sign = (Sign) new SecurityPackage().createNativeModules(
                new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        dir.mkdirs();
        Files.writeString(new File(data).toPath(), "content to sign");
        // The file names become the aliases that settings passes as signCert.alias. The
        // certificate in "nosign" has only keyAgreement usage.
        container("user", user);
        container("nosign", ca.issue("No signing", false));
        File roots = new File(Constants.ROOT_CERTS_DIR);
        roots.mkdirs();
        // The root is written again for each test, because tearDown deletes it.
        Files.write(new File(roots, "root.cer").toPath(), ca.getRootCertificate().getEncoded());
    }

    @After
    public void tearDown() {
        Security.removeProvider("JCSP");
        // Proxy settings are process-wide, so clearing them here keeps one test's proxy from
        // reaching the next test's time-stamp requests.
        ProxySettings.disableProxy();
        // Only files are deleted; the three folders themselves stay.
        for (File folder : new File[]{dir, new File("alrotia/keys"), new File(Constants.ROOT_CERTS_DIR)}) {
            for (File f : folder.listFiles()) {
                f.delete();
            }
        }
    }

    private static void container(String alias, KeyStore.PrivateKeyEntry entry) throws Exception {
        // Both the key entry and the file use an empty password. The whole chain from
        // CaServer.issue goes in, so the root travels with the user certificate.
        KeyStore pfx = KeyStore.getInstance("PKCS12", BC);
        pfx.load(null, null);
        pfx.setKeyEntry(alias, entry.getPrivateKey(), new char[0], entry.getCertificateChain());
        new File("alrotia/keys").mkdirs();
        try (FileOutputStream out = new FileOutputStream("alrotia/keys/" + alias + ".pfx")) {
            pfx.store(out, new char[0]);
        }
    }

    /**
     * Returns the arguments of the callback's last call, or null if the module has not called it
     * before job returns.
     */
    private static Object[] call(Consumer<Callback> job) {
        Object[][] out = new Object[1][];
        job.accept(args -> out[0] = args);
        return out[0];
    }

    /**
     * Builds the map the module reads as its signing settings. signCert picks a container by
     * alias, with a category and the HDIMAGE store. addressOfTsp points at the local CaServer, and
     * the empty proxy fields mean no proxy.
     */
    private static ReadableMap settings(String alias, String category, String standart, String encoding, boolean detached,
                                        boolean timestamp, boolean timestampData) {
        return JavaOnlyMap.of("signCert", JavaOnlyMap.of("alias", alias, "category", category, "store", "HDIMAGE"),
                "signEncoding", encoding, "signStandart", standart, "addressOfTsp", ca.tspUrl(), "isDetached", detached,
                "signTimestamp", timestamp, "signTimestampData", timestampData,
                "proxyServerUrl", "", "login", "", "password", "");
    }

    /**
     * A plain CMS signature by user, with neither time stamp.
     */
    private static ReadableMap cms(String encoding, boolean detached) {
        return settings("user", "MY", "CMS", encoding, detached, false, false);
    }

    /** Runs a call with the licence check passing: the test begins behind it. */
    private static Object[] licensed(Consumer<Callback> job) {
        // A static mock lasts only until it is closed and only on the thread that opened it, so
        // the job must call back before returning. While it is open, the other static methods of
        // License return Mockito defaults.
        try (MockedStatic<License> license = mockStatic(License.class)) {
            license.when(License::validateAppLicense).thenReturn(true);
            return call(job);
        }
    }

    private Object[] signFile(String out, ReadableMap settings) {
        return licensed(cb -> sign.sign("", data, out, settings, cb));
    }

    private Object[] verify(String src, String signature, String encoding) {
        return call(cb -> sign.verify(src, signature, encoding, cb));
    }

    /**
     * Fails the test on any error, then parses the result as a JSON array with one object per
     * signer.
     */
    private JSONArray signInfo(String signature, String encoding) throws Exception {
        Object[] answer = call(cb -> sign.getSignInfo(data, signature, encoding, cb));
        assertNull(answer[0]);
        return new JSONArray((String) answer[1]);
    }

    /** A CMS signature made with BouncyCastle alone, as another program would. */
    private static void bcSignature(String path, boolean encapsulate) throws Exception {
        // With encapsulate true the content is carried inside the signature; with false the
        // signature is detached and holds no content.
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // Uses the same GOST 2012 256-bit algorithm as the keys CaServer issues, so the module
        // meets signatures it did not make itself.
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC)
                .build("GOST3411-2012-256WITHECGOST3410-2012-256", user.getPrivateKey(), (X509Certificate) user.getCertificate()));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(user.getCertificate())));
        byte[] signature = generator.generate(new CMSProcessableByteArray("content to sign".getBytes()), encapsulate).getEncoded();
        Files.write(new File(path).toPath(), signature);
    }

    @Test
    public void signAndCoSignFromTheirStartAnswerTheLicenceError() {
        // Called without the licence stub, so sign must refuse before writing its output file.
        assertArrayEquals(new Object[]{LICENCE_ERROR, null}, call(cb -> sign.sign("", data, "sign/out.sig", cms("DER", false), cb)));
        assertFalse(new File("sign/out.sig").exists());
        assertArrayEquals(new Object[]{LICENCE_ERROR, null},
                call(cb -> sign.coSign("", data, "sign/out.sig", "DER", false, cms("DER", false), cb)));
    }

    @Test
    public void signMakesCmsThatVerifiesAttachedAndDetached() throws Exception {
        // The first signature is attached and DER-encoded, so verify is given "" as the source.
        assertArrayEquals(new Object[]{null, true}, signFile("sign/a.sig", cms("DER", false)));
        assertArrayEquals(new Object[]{null, true}, verify("", "sign/a.sig", "DER"));
        assertArrayEquals(new Object[]{null, true}, signFile("sign/d.sig", cms("BASE64", true)));
        // The output must be ASCII Base64 text, with line breaks allowed.
        assertTrue(new String(Files.readAllBytes(new File("sign/d.sig").toPath()), StandardCharsets.US_ASCII).matches("[A-Za-z0-9+/=\\s]+"));
        // A detached signature needs the original content path for verifying.
        assertArrayEquals(new Object[]{null, true}, verify(data, "sign/d.sig", "BASE64"));
        JSONObject info = signInfo("sign/d.sig", "BASE64").getJSONObject(0);
        assertEquals("CMS", info.getString("type"));
        assertTrue(info.getBoolean("isDetached"));
        assertTrue(info.getJSONObject("signStatus").getBoolean("statusSign"));
        assertTrue(info.getJSONObject("signStatus").getBoolean("statusCert"));
    }

    @Test
    public void signRefusesOtherStoresAndCertificatesNotForSigning() {
        // The alias exists, but asking for category ROOT is refused; the other call fails on the
        // key usage of "nosign". Neither refusal may write the output file.
        assertEquals("java.lang.Exception: The certificate is not in the store 'MY'.",
                signFile("sign/x.sig", settings("user", "ROOT", "CMS", "DER", false, false, false))[0]);
        assertEquals("java.lang.Exception: This certificate is not intended for signing documents.",
                signFile("sign/x.sig", settings("nosign", "MY", "CMS", "DER", false, false, false))[0]);
        assertFalse(new File("sign/x.sig").exists());
    }

    @Test
    public void coSignAddsASecondSigner() throws Exception {
        container("second", ca.issue("Second", true));
        ReadableMap second = settings("second", "MY", "CMS", "DER", false, false, false);
        signFile("sign/a.sig", cms("DER", false));
        // An attached co-sign passes "" as its source because the content is inside sign/a.sig,
        // which then holds two signers.
        assertArrayEquals(new Object[]{null, true}, licensed(cb -> sign.coSign("", "", "sign/a.sig", "DER", false, second, cb)));
        assertArrayEquals(new Object[]{null, true}, verify("", "sign/a.sig", "DER"));
        assertEquals(2, signInfo("sign/a.sig", "DER").length());

        signFile("sign/d.sig", cms("DER", true));
        // A detached co-sign needs the original content, and a missing source gives "Source file
        // not found" with no full stop, unlike verify's message.
        assertArrayEquals(new Object[]{null, true}, licensed(cb -> sign.coSign("", data, "sign/d.sig", "DER", true, second, cb)));
        assertArrayEquals(new Object[]{null, true}, verify(data, "sign/d.sig", "DER"));
        assertEquals("java.lang.Exception: Source file not found",
                licensed(cb -> sign.coSign("", "sign/none.txt", "sign/d.sig", "DER", true, second, cb))[0]);
    }

    @Test
    public void coSignTimeStampsTheContentAndEachSignerShowsOnlyItsOwnTimeStamp() throws Exception {
        container("second", ca.issue("Second", true));
        signFile("sign/a.sig", cms("DER", false));
        // The last flag, signTimestampData, asks for a content time stamp on the second signer
        // only.
        assertArrayEquals(new Object[]{null, true}, licensed(cb -> sign.coSign("", "", "sign/a.sig", "DER", false,
                settings("second", "MY", "CMS", "DER", false, false, true), cb)));
        // The co-signer is taken to be the second SignerInfo in the file as coSign wrote it.
        SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(Files.readAllBytes(new File("sign/a.sig").toPath())).getContent());
        SignerInfo timeStamped = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(1));
        // The id-aa-ets-contentTimestamp signed attribute holds a TimeStampToken as a ContentInfo.
        // Its imprint must be the digest of the signed content, not of any signature.
        TimeStampTokenInfo timestamp = new TimeStampToken(ContentInfo.getInstance(new AttributeTable(timeStamped.getAuthenticatedAttributes())
                .get(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp).getAttrValues().getObjectAt(0))).getTimeStampInfo();
        // The hash algorithm is read from the token, so the comparison holds whichever digest the
        // module requested.
        assertArrayEquals(MessageDigest.getInstance(timestamp.getHashAlgorithm().getAlgorithm().getId(), BC).digest("content to sign".getBytes()),
                timestamp.getMessageImprintDigest());

        // Another program may write the time-stamped signer first.
        Files.write(new File("sign/a.sig").toPath(), new ContentInfo(CMSObjectIdentifiers.signedData, new SignedData(signedData.getDigestAlgorithms(),
                signedData.getEncapContentInfo(), signedData.getCertificates(), signedData.getCRLs(),
                new DLSet(new ASN1Encodable[]{timeStamped, signedData.getSignerInfos().getObjectAt(0)}))).getEncoded(ASN1Encoding.DL));
        // DL encoding keeps the SET in the given order, where DER would sort it. getSignInfo must
        // therefore tie each time stamp to its own signer, not to a position.
        JSONArray info = signInfo("sign/a.sig", "DER");
        assertFalse(info.getJSONObject(0).isNull("timestamp"));
        assertTrue(info.getJSONObject(1).isNull("timestamp"));
    }

    @Test
    public void verifyRejectsChangedContentChangedSignatureAndMissingSource() throws Exception {
        signFile("sign/d.sig", cms("DER", true));
        // verify checks the source file before anything else and answers with this bare message.
        assertArrayEquals(new Object[]{"Source file not found.", null}, verify("sign/none.txt", "sign/d.sig", "DER"));
        Files.writeString(new File(data).toPath(), "changed content");
        // Any error counts here, because the exact message for changed content is not fixed.
        assertNotNull(verify(data, "sign/d.sig", "DER")[0]);

        signFile("sign/a.sig", cms("DER", false));
        byte[] signature = Files.readAllBytes(new File("sign/a.sig").toPath());
        signature[signature.length - 1] ^= 1; // the last byte belongs to the signature value
        Files.write(new File("sign/a.sig").toPath(), signature);
        // The flipped bit breaks the signature value, so verify must give an error.
        assertNotNull(verify("", "sign/a.sig", "DER")[0]);
    }

    @Test
    public void timeStampedSignaturesVerifyAndTellTheirType() throws Exception {
        // The columns are signStandart, signTimestamp, signTimestampData and the expected type.
        // CMS with only a content time stamp stays CMS, and a signature time stamp turns it into
        // CADES_T. CAdES-T gets a time stamp with neither flag set, and the X Long Type 1 standard
        // reports as CADES.
        Object[][] cases = {
                {"CMS", false, true, "CMS"},
                {"CMS", true, false, "CADES_T"},
                {"CAdES-T", false, false, "CADES_T"},
                {"CAdES-X Long Type 1", false, false, "CADES"},
        };
        for (Object[] c : cases) {
            // Each case overwrites the same output file.
            assertArrayEquals(new Object[]{null, true},
                    signFile("sign/t.sig", settings("user", "MY", (String) c[0], "DER", false, (Boolean) c[1], (Boolean) c[2])));
            assertArrayEquals(new Object[]{null, true}, verify("", "sign/t.sig", "DER"));
            JSONObject info = signInfo("sign/t.sig", "DER").getJSONObject(0);
            assertEquals(c[3], info.getString("type"));
            assertFalse(info.isNull("timestamp"));
        }
        // After the loop the file holds the CAdES-X Long Type 1 signature. Its ocsp status depends
        // on the responder named in the user certificate's AIA extension, which is CaServer's.
        assertTrue(signInfo("sign/t.sig", "DER").getJSONObject(0).getJSONObject("ocsp").getBoolean("status"));
    }

    @Test
    public void unreachableTimeStampServerIsAnErrorAndClearsTheProxy() {
        // Nothing listens on port 1 of the loopback address, so the time-stamp request fails
        // whether or not it goes through the named proxy.
        ReadableMap settings = JavaOnlyMap.of("signCert", JavaOnlyMap.of("alias", "user", "category", "MY", "store", "HDIMAGE"),
                "signEncoding", "DER", "signStandart", "CAdES-T", "addressOfTsp", "http://127.0.0.1:1/tsp", "isDetached", false,
                "signTimestamp", false, "signTimestampData", false, "proxyServerUrl", "http://proxy.test:3128", "login", "", "password", "");
        assertNotNull(signFile("sign/t.sig", settings)[0]);
        // http.proxyHost must be unset after the failure, so a proxy given for one signing does
        // not outlive it.
        assertNull(System.getProperty("http.proxyHost"));
    }

    @Test
    public void setProxyPutsTheProxyInForce() {
        // The default ProxySelector must now route http through proxy.test:3128. Only host strings
        // are compared, so the check does not depend on proxy.test resolving.
        assertArrayEquals(new Object[]{null, true}, call(cb -> sign.setProxy("http://proxy.test:3128", "user", "secret", cb)));
        Proxy proxy = ProxySelector.getDefault().select(URI.create("http://tsp.test/")).get(0);
        assertEquals(new InetSocketAddress("proxy.test", 3128).getHostString(), ((InetSocketAddress) proxy.address()).getHostString());
        // A string that is not a URL gives false as the result, and null login and password are
        // accepted.
        assertEquals(false, call(cb -> sign.setProxy("not a url", null, null, cb))[1]);
    }

    @Test
    public void unSignTakesTheContentOutOfAnAttachedSignatureOnly() throws Exception {
        // The signature is built by BouncyCastle alone, so unSign is shown to read attached CMS
        // made by another program.
        bcSignature("sign/a.p7s", true);
        assertArrayEquals(new Object[]{null, true}, call(cb -> sign.unSign("sign/a.p7s", "DER", "sign/out.txt", cb)));
        assertEquals("content to sign", Files.readString(new File("sign/out.txt").toPath()));
        bcSignature("sign/d.p7s", false);
        assertArrayEquals(new Object[]{"java.lang.Exception: It is impossible to remove the signature with the detached signature.", null},
                call(cb -> sign.unSign("sign/d.p7s", "DER", "sign/out.txt", cb)));
        // A file that is not a signature at all must give an error.
        assertNotNull(call(cb -> sign.unSign(data, "DER", "sign/out.txt", cb))[0]);
    }

    @Test
    public void isDetachedSignMessageTellsDetachedFromAttached() throws Exception {
        bcSignature("sign/d.p7s", false);
        assertArrayEquals(new Object[]{null, true}, call(cb -> sign.isDetachedSignMessage("sign/d.p7s", "DER", cb)));
        bcSignature("sign/a.p7s", true);
        // The module's own writer produces the Base64 form of the attached signature.
        new Utils().writingInFileSignData(Files.readAllBytes(new File("sign/a.p7s").toPath()), "sign/a.b64", "BASE64");
        assertArrayEquals(new Object[]{null, false}, call(cb -> sign.isDetachedSignMessage("sign/a.b64", "BASE64", cb)));
    }
}
