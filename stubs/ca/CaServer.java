/*
 * Stand-in for a certification authority's online services (an RFC 3161 time-stamp server and an
 * RFC 6960 OCSP responder), which no registry serves. An HTTP server on 127.0.0.1 at a port chosen
 * when it starts, with GOST R 34.10-2012 keys made at start; BouncyCastle's generators do the work.
 * It also issues user certificates whose AIA extension names its OCSP URL.
 */
package ca;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.*;

public class CaServer implements Closeable {
    private static final Provider BC = new BouncyCastleProvider();
    private static final String ALGORITHM = "GOST3411-2012-256WITHECGOST3410-2012-256";
    /** The TSA policy of the tokens: anyPolicy, as this server follows no published one. */
    private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("2.5.29.32.0");

    private final X500Name rootName = new X500Name("CN=Test GOST Root CA");
    private final HttpServer http;
    private final DigestCalculatorProvider digests;
    private final AtomicLong serial = new AtomicLong();
    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();
    private final KeyPair rootKeys;
    private final X509Certificate root;
    private final KeyPair tsaKeys;
    private final X509Certificate tsa;

    private CaServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        digests = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
        rootKeys = keyPair();
        root = certificate(rootName, rootName, rootKeys.getPublic(),
                extension(Extension.basicConstraints, true, new BasicConstraints(true)),
                extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature)));
        tsaKeys = keyPair();
        tsa = certificate(rootName, new X500Name("CN=Test GOST TSA"), tsaKeys.getPublic(),
                extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
        serve("/tsp", "application/timestamp-reply", this::timeStamp);
        serve("/ocsp", "application/ocsp-response", this::ocsp);
    }

    public static CaServer start() throws Exception {
        CaServer server = new CaServer();
        server.http.start();
        return server;
    }

    public String tspUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/tsp";
    }

    public String ocspUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/ocsp";
    }

    public X509Certificate getRootCertificate() {
        return root;
    }

    /** A new GOST R 34.10-2012 (256) key with a certificate from the root: chain [user, root]. */
    public KeyStore.PrivateKeyEntry issue(String commonName, boolean digitalSignature) throws Exception {
        KeyPair keys = keyPair();
        X509Certificate user = certificate(rootName, new X500Name("CN=" + commonName), keys.getPublic(),
                extension(Extension.keyUsage, true, new KeyUsage(digitalSignature ? KeyUsage.digitalSignature : KeyUsage.keyAgreement)),
                extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
                        new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl()))));
        return new KeyStore.PrivateKeyEntry(keys.getPrivate(), new Certificate[]{user, root});
    }

    /** From now on OCSP answers "revoked" for this certificate. */
    public void revoke(X509Certificate certificate) {
        revoked.put(certificate.getSerialNumber(), new Date());
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private byte[] timeStamp(byte[] body) throws Exception {
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC).build(ALGORITHM, tsaKeys.getPrivate(), tsa),
                digests.get(new AlgorithmIdentifier(RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256)), POLICY, true);
        tokens.addCertificates(new JcaCertStore(Collections.singleton(tsa)));
        return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                .generate(new TimeStampRequest(body), BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
    }

    private byte[] ocsp(byte[] body) throws Exception {
        X509CertificateHolder issuer = new X509CertificateHolder(root.getEncoded());
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(issuer.getSubject()));
        for (Req request : new OCSPReq(body).getRequestList()) {
            CertificateID id = request.getCertID();
            Date revokedAt = revoked.get(id.getSerialNumber());
            CertificateStatus status = !id.matchesIssuer(issuer, digests) ? new UnknownStatus()
                    : revokedAt != null ? new RevokedStatus(revokedAt, CRLReason.keyCompromise) : CertificateStatus.GOOD;
            builder.addResponse(id, status);
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(signer(rootKeys.getPrivate()), new X509CertificateHolder[]{issuer}, new Date())).getEncoded();
    }

    private interface Handler {
        byte[] answer(byte[] request) throws Exception;
    }

    private void serve(String path, String contentType, Handler handler) {
        http.createContext(path, exchange -> {
            byte[] answer;
            int code = 200;
            try {
                answer = handler.answer(exchange.getRequestBody().readAllBytes());
            } catch (Exception e) {
                // Any failure, including a body that does not parse, is answered with HTTP 400 and
                // the exception text as plain text. An RFC 6960 OCSP responder or an RFC 3161
                // time-stamp server answers a malformed request with an encoded error status
                // instead.
                answer = String.valueOf(e).getBytes();
                code = 400;
            }
            exchange.getResponseHeaders().set("Content-Type", code == 200 ? contentType : "text/plain");
            exchange.sendResponseHeaders(code, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
    }

    private X509Certificate certificate(X500Name issuer, X500Name subject, PublicKey key, Extension... extensions) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial.incrementAndGet()),
                new Date(now - 3600_000L), new Date(now + 365 * 86400_000L), subject, key);
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(builder.build(signer(rootKeys.getPrivate())));
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder(ALGORITHM).setProvider(BC).build(key);
    }

    private static Extension extension(ASN1ObjectIdentifier type, boolean critical, ASN1Encodable value) throws IOException {
        return new Extension(type, critical, value.toASN1Primitive().getEncoded());
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
        generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        return generator.generateKeyPair();
    }
}
