/*
 * Stand-in for the CryptoPro CAdES signature class (not served by any registry): the members
 * com.tallaro.Sign calls, on BouncyCastle's CMS, TSP and OCSP. It writes CAdES-BES, CAdES-T and
 * CAdES-X Long Type 1 signatures with GOST keys and opens signatures for CAdESSigner.
 * A private BouncyCastle provider instance does the cryptography; none is installed.
 */
package ru.CryptoPro.CAdES;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.esf.*;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.*;
import org.bouncycastle.util.Store;

public class CAdESSignature {
    static final Provider BC = new BouncyCastleProvider();
    static final DigestCalculatorProvider DIGESTS;
    static final ASN1ObjectIdentifier SIGNATURE_TS = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
    static final ASN1ObjectIdentifier CERT_REFS = PKCSObjectIdentifiers.id_aa_ets_certificateRefs;
    static final ASN1ObjectIdentifier REVOCATION_REFS = PKCSObjectIdentifiers.id_aa_ets_revocationRefs;
    static final ASN1ObjectIdentifier CERT_VALUES = PKCSObjectIdentifiers.id_aa_ets_certValues;
    static final ASN1ObjectIdentifier REVOCATION_VALUES = PKCSObjectIdentifiers.id_aa_ets_revocationValues;
    static final ASN1ObjectIdentifier ESC_TS = PKCSObjectIdentifiers.id_aa_ets_escTimeStamp;

    static {
        try {
            DIGESTS = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private boolean detached;
    private AlgorithmIdentifier digestAlg;
    private String encryptionOid;
    private PrivateKey key;
    private List<X509CertificateHolder> chain;
    private int cadesType;
    private String tspUrl;
    private AttributeTable signAttrs;
    private AttributeTable unsignAttrs;
    private Set<X509CRL> crls;
    private Store<X509CertificateHolder> certificateStore;
    private OutputStream out;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private CAdESSigner[] signers;

    /** A new signature to write; {@code detached} leaves the content out of the message. */
    public CAdESSignature(boolean detached) {
        this.detached = detached;
    }

    /**
     * Opens a signature; {@code data} is the content of a detached one (may be null when only signer
     * infos and certificates are read). {@code type} is not used by this stand-in.
     */
    public CAdESSignature(InputStream signature, InputStream data, Integer type) throws Exception {
        this(signature.readAllBytes(), data == null ? null : data.readAllBytes(), type);
    }

    public CAdESSignature(byte[] signature, byte[] data, Integer type) throws Exception {
        CMSSignedData signedData = new CMSSignedData(signature);
        if (data != null && signedData.getSignedContent() == null) {
            signedData = new CMSSignedData(new CMSProcessableByteArray(data), signature);
        }
        List<CAdESSigner> list = new ArrayList<>();
        for (SignerInformation info : signedData.getSignerInfos().getSigners()) {
            list.add(new CAdESSigner(signedData, info));
        }
        signers = list.toArray(new CAdESSigner[0]);
    }

    /**
     * Sets the signer. {@code chain} is the signer certificate first, then its issuers; {@code tspUrl}
     * serves the time-stamps of CAdES-T and X Long Type 1. {@code provider} and {@code unused} are not
     * used by this stand-in (BouncyCastle does the work). An unknown {@code cadesType} is refused.
     */
    public void addSigner(String provider, String digestOid, String encryptionOid, PrivateKey key,
                          List<X509Certificate> chain, int cadesType, String tspUrl, boolean unused,
                          AttributeTable signAttrs, AttributeTable unsignAttrs, Set<X509CRL> crls) throws Exception {
        if (cadesType != CAdESType.CAdES_BES && cadesType != CAdESType.CAdES_T
                && cadesType != CAdESType.CAdES_X_Long_Type_1) {
            throw new IllegalArgumentException("Unknown CAdES type: " + cadesType);
        }
        this.digestAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid));
        this.encryptionOid = encryptionOid;
        this.key = key;
        this.chain = holders(chain);
        this.cadesType = cadesType;
        this.tspUrl = tspUrl;
        this.signAttrs = signAttrs;
        this.unsignAttrs = unsignAttrs;
        this.crls = crls;
    }

    public void open(OutputStream out) {
        this.out = out;
    }

    public void update(byte[] data) throws IOException {
        content.write(data);
    }

    public void setCertificateStore(Store<X509CertificateHolder> store) {
        certificateStore = store;
    }

    /** Signs what was given to update and writes the CMS SignedData to the stream given to open. */
    public void close() throws Exception {
        X509CertificateHolder certificate = chain.get(0);
        AlgorithmIdentifier encryptionAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(encryptionOid));
        String algorithm = new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(digestAlg, encryptionAlg);
        ESSCertIDv2 certId = new ESSCertIDv2(digestAlg, digest(digestAlg, certificate.getEncoded()),
                new IssuerSerial(certificate.getIssuer(), certificate.getSerialNumber()));

        CMSAttributeTableGenerator signed = parameters -> {
            Hashtable<ASN1ObjectIdentifier, Attribute> table = new Hashtable<>();
            if (signAttrs != null) {
                table.putAll(signAttrs.toHashtable());
            }
            put(table, CMSAttributes.contentType, (ASN1ObjectIdentifier) parameters.get(CMSAttributeTableGenerator.CONTENT_TYPE));
            put(table, CMSAttributes.messageDigest, new DEROctetString((byte[]) parameters.get(CMSAttributeTableGenerator.DIGEST)));
            put(table, PKCSObjectIdentifiers.id_aa_signingCertificateV2, new SigningCertificateV2(certId));
            return new AttributeTable(table);
        };
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(DIGESTS, algId -> encryptionAlg)
                .setSignedAttributeGenerator(signed)
                .build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(key), certificate));
        if (certificateStore != null) {
            generator.addCertificates(certificateStore);
        }
        if (crls != null && !crls.isEmpty()) {
            generator.addCRLs(new JcaCRLStore(crls));
        }
        CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(content.toByteArray()), !detached);

        SignerInformation signer = signedData.getSignerInfos().iterator().next();
        ASN1EncodableVector unsigned = unsignAttrs == null ? new ASN1EncodableVector() : unsignAttrs.toASN1EncodableVector();
        if (cadesType != CAdESType.CAdES_BES) {
            Attribute signatureTs = attribute(SIGNATURE_TS, timeStamp(signer.getSignature()));
            unsigned.add(signatureTs);
            if (cadesType == CAdESType.CAdES_X_Long_Type_1) {
                BasicOCSPResp ocsp = ocsp(certificate, chain.get(1));
                ASN1EncodableVector refs = new ASN1EncodableVector();
                ASN1EncodableVector values = new ASN1EncodableVector();
                for (X509CertificateHolder c : chain) {
                    values.add(c.toASN1Structure());
                    if (c != certificate) {
                        refs.add(new OtherCertID(digestAlg, digest(digestAlg, c.getEncoded()), new IssuerSerial(c.getIssuer(), c.getSerialNumber())));
                    }
                }
                OcspIdentifier ocspId = new OcspIdentifier(ocsp.getResponderId().toASN1Primitive(), new ASN1GeneralizedTime(ocsp.getProducedAt()));
                OtherHash ocspHash = new OtherHash(new OtherHashAlgAndValue(digestAlg, new DEROctetString(digest(digestAlg, ocsp.getEncoded()))));
                Attribute certRefs = attribute(CERT_REFS, new DERSequence(refs));
                Attribute revocationRefs = attribute(REVOCATION_REFS, new CompleteRevocationRefs(new CrlOcspRef[]{
                        new CrlOcspRef(null, new OcspListID(new OcspResponsesID[]{new OcspResponsesID(ocspId, ocspHash)}), null)}));
                unsigned.add(certRefs);
                unsigned.add(revocationRefs);
                unsigned.add(attribute(CERT_VALUES, new DERSequence(values)));
                unsigned.add(attribute(REVOCATION_VALUES, new RevocationValues(null, new BasicOCSPResponse[]{BasicOCSPResponse.getInstance(ocsp.getEncoded())}, null)));
                unsigned.add(attribute(ESC_TS, timeStamp(escData(signer.getSignature(), signatureTs, certRefs, revocationRefs))));
            }
        }
        if (unsigned.size() > 0) {
            signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(unsigned));
            signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signer));
        }
        out.write(signedData.getEncoded());
        out.flush();
    }

    public CAdESSigner[] getCAdESSignerInfos() {
        return signers;
    }

    public CAdESSigner getCAdESSignerInfo(int index) {
        return signers[index];
    }

    private ASN1Encodable timeStamp(byte[] data) throws Exception {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        TimeStampRequest request = generator.generate(digestAlg.getAlgorithm(), digest(digestAlg, data), BigInteger.valueOf(System.nanoTime()));
        TimeStampResponse response = new TimeStampResponse(post(tspUrl, "application/timestamp-query", request.getEncoded()));
        response.validate(request);
        TimeStampToken token = response.getTimeStampToken();
        if (token == null) {
            throw new TSPException("Time-stamp refused: " + response.getStatusString());
        }
        return token.toCMSSignedData().toASN1Structure();
    }

    /** The OCSP status of {@code certificate} from the responder named in its AIA extension; only "good" passes. */
    private static BasicOCSPResp ocsp(X509CertificateHolder certificate, X509CertificateHolder issuer) throws Exception {
        AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(certificate.getExtensions());
        String url = null;
        for (AccessDescription description : aia == null ? new AccessDescription[0] : aia.getAccessDescriptions()) {
            if (description.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
                url = ASN1IA5String.getInstance(description.getAccessLocation().getName()).getString();
            }
        }
        if (url == null) {
            throw new OCSPException("No OCSP responder in the signer certificate");
        }
        CertificateID id = new CertificateID(DIGESTS.get(new AlgorithmIdentifier(RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256)),
                issuer, certificate.getSerialNumber());
        OCSPResp response = new OCSPResp(post(url, "application/ocsp-request", new OCSPReqBuilder().addRequest(id).build().getEncoded()));
        if (response.getStatus() != OCSPResp.SUCCESSFUL) {
            throw new OCSPException("OCSP response status " + response.getStatus());
        }
        BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
        checkOcsp(basic, certificate, issuer);
        return basic;
    }

    /** Throws unless the response is signed by the issuer (or a responder it certified) and says "good". */
    static void checkOcsp(BasicOCSPResp response, X509CertificateHolder certificate, X509CertificateHolder issuer) throws Exception {
        X509CertificateHolder responder = response.getCerts()[0];
        if (issuer == null || !(responder.equals(issuer) || issuedBy(responder, issuer))
                || !response.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(responder))) {
            throw new OCSPException("OCSP response is not signed by the certificate issuer");
        }
        for (SingleResp single : response.getResponses()) {
            if (single.getCertID().getSerialNumber().equals(certificate.getSerialNumber())
                    && single.getCertID().matchesIssuer(issuer, DIGESTS)) {
                if (single.getCertStatus() != CertificateStatus.GOOD) {
                    throw new OCSPException("Certificate " + certificate.getSubject() + " is revoked or unknown");
                }
                return;
            }
        }
        throw new OCSPException("No OCSP status for " + certificate.getSubject());
    }

    static boolean issuedBy(X509CertificateHolder certificate, X509CertificateHolder issuer) {
        try {
            return certificate.getIssuer().equals(issuer.getSubject())
                    && certificate.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(issuer));
        } catch (Exception e) {
            return false;
        }
    }

    /** What the CAdES-C time-stamp covers: the signature value, then the time-stamp and reference attributes. */
    static byte[] escData(byte[] signature, Attribute... attributes) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(signature);
        for (Attribute attribute : attributes) {
            data.write(Objects.requireNonNull(attribute, "An attribute under the CAdES-C time-stamp is missing").getEncoded(ASN1Encoding.DER));
        }
        return data.toByteArray();
    }

    static byte[] digest(AlgorithmIdentifier algorithm, byte[] data) throws Exception {
        DigestCalculator calculator = DIGESTS.get(algorithm);
        calculator.getOutputStream().write(data);
        calculator.getOutputStream().close();
        return calculator.getDigest();
    }

    static X509Certificate toX509(X509CertificateHolder holder) throws Exception {
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(holder);
    }

    static List<X509CertificateHolder> holders(Collection<X509Certificate> certificates) throws Exception {
        List<X509CertificateHolder> list = new ArrayList<>();
        for (X509Certificate certificate : certificates) {
            list.add(new X509CertificateHolder(certificate.getEncoded()));
        }
        return list;
    }

    private static byte[] post(String url, String type, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", type);
        try (OutputStream stream = connection.getOutputStream()) {
            stream.write(body);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + " answered HTTP " + connection.getResponseCode());
        }
        try (InputStream stream = connection.getInputStream()) {
            return stream.readAllBytes();
        }
    }

    private static Attribute attribute(ASN1ObjectIdentifier type, ASN1Encodable value) {
        return new Attribute(type, new DERSet(value));
    }

    private static void put(Hashtable<ASN1ObjectIdentifier, Attribute> table, ASN1ObjectIdentifier type, ASN1Encodable value) {
        table.put(type, attribute(type, value));
    }
}
