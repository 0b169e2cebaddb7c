/*
 * Exposes signing, co-signing, verification, signature removal and signature inspection to the
 * React Native JavaScript layer, and each bridged method reports through a Callback as (error
 * text, result). Signing checks a license, loads the key and certificate from a key store, builds
 * the chain and a CRL set, picks a CAdES level from the settings and passes it all in a
 * CAdESConfig to the CAdES library. Co-signing runs the same signing path and then merges the new
 * signer into the existing CMS message with Bouncy Castle. Inspection decodes the CMS structures
 * with the ASN.1 runtime, checks each signer against the embedded certificates with verifyOnCert,
 * and builds a JSON report with timestamp and OCSP sections.
 */
package com.tallaro;

import com.auth0.android.jwt.JWT;
import com.tallaro.Crls.CrlUtils;
import com.tallaro.IKeyStore.KeyStoreImpl;
import com.tallaro.config.CAdESConfig;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1GeneralizedTime;
import com.objsys.asn1j.runtime.Asn1Null;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.Asn1UTCTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.CollectionStore;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.CryptoPro.CAdES.CAdESSignature;
import ru.CryptoPro.CAdES.CAdESSigner;
import ru.CryptoPro.CAdES.CAdESType;
import ru.CryptoPro.JCP.ASN.CertificateExtensions.GeneralName;
import ru.CryptoPro.JCP.ASN.CertificateExtensions.GeneralNames;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.CMSVersion;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.ContentInfo;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.DigestAlgorithmIdentifier;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.IssuerAndSerialNumber;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignatureAlgorithmIdentifier;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignatureValue;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignedAttributes;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignedData;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignerIdentifier;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignerInfo;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.UnsignedAttributes;
import ru.CryptoPro.JCP.ASN.ETS_ElectronicSignatureFormats_97Syntax.CertificateValues;
import ru.CryptoPro.JCP.ASN.ETS_ElectronicSignatureFormats_97Syntax.RevocationValues;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.ALL_PKIX1Explicit88Values;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute_values;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.CertHash;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.CertificateSerialNumber;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.ESSCertIDv2;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.IssuerSerial;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Name;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.SigningCertificateV2;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88._SeqOfESSCertIDv2;
import ru.CryptoPro.JCP.ASN.PKIXOCSP.BasicOCSPResponse;
import ru.CryptoPro.JCP.ASN.PKIXOCSP.SingleResponse;
import ru.CryptoPro.JCP.ASN.PKIXTSP.TSTInfo;
import ru.CryptoPro.JCP.params.OID;
import ru.CryptoPro.JCP.tools.AlgorithmUtility;
import ru.CryptoPro.JCP.tools.Array;

/**
 * Bridge module exported under the name returned by getName. No bridged method lets an exception
 * escape: failures are turned into their toString text and passed as the first callback argument.
 */
public class Sign extends ReactContextBaseJavaModule {

    /**
     * Passed to the Utils helpers that build or describe certificate chains, and to
     * Utils.buildChain in the report and timestamp checks.
     */
    private ReactContext mReactContext;
    /**
     * A single helper instance shared by every call. It reads and writes signature files in a
     * given encoding, checks file existence and looks up chains.
     */
    private Utils utils = new Utils();

    public Sign(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    /**
     * Returns true only if the token is non-empty, its expiry is strictly after now, its issued-at
     * is strictly before now, and its subject and issuer equal two fixed strings. For example, a
     * token that expires in an hour, was issued a minute ago and has matching claims passes. A
     * token with no exp or iat claim makes requireNonNull throw. That error, and any parse error,
     * is rethrown as a plain Exception that keeps only the original's text.
     */
    private boolean checkJWTLicense(String encodedJWT) throws Exception {
        boolean result = false;

        try {
            // "".equals(null) is false, so a null token gets past the first test and is then
            // rejected by the null check instead of throwing.
            if (!"".equals(encodedJWT) && encodedJWT != null) {
                Date now = Calendar.getInstance().getTime();
                JWT jwt = new JWT(encodedJWT);

                // compareTo > 0 means the expiry is later than now, so a token that expires
                // exactly now counts as expired.
                if (Objects.requireNonNull(jwt.getExpiresAt()).compareTo(now) > 0) {
                    if (Objects.requireNonNull(jwt.getIssuedAt()).compareTo(now) < 0) {
                        if ("CryptoARM GOST".equals(jwt.getSubject())) {
                            if ("Example Vendor LLC".equals(jwt.getIssuer())) {
                                result = true;
                            } else {
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }

            } else {
                result = false;
            }
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
        return result;
    }

    /**
     * Combines the token check with the application license. A false result or an exception from
     * the token check falls back to License.validateAppLicense. The token error itself is dropped,
     * so callers only ever see a boolean.
     */
    private boolean checkLicenses(String encodedJWT) {
        boolean isJWT;
        try {
            isJWT = checkJWTLicense(encodedJWT);
        } catch (Exception e) {
            isJWT = false;
        }
        if (!isJWT) {
            isJWT = License.validateAppLicense();
        }
        return isJWT;
    }

    /**
     * Reads these settings: signCert.alias, signCert.category, signCert.store, signEncoding,
     * signStandart, addressOfTsp, isDetached, signTimestamp, signTimestampData, and, through
     * enableProxy, proxyServerUrl, login and password. It signs the whole of inFile and writes the
     * result to outFile in signEncoding. The callback gets (null, true) on success or (error text,
     * null) on failure. The settings are read before the try block.
     */
    @ReactMethod
    public void sign(String isLicense, String inFile, String outFile, ReadableMap settings, Callback callback) {
        String digestOid;
        KeyStore keyStore;
        String alias = settings.getMap("signCert").getString("alias");
        String category = settings.getMap("signCert").getString("category");
        KeyPair keyPair;
        String signEncoding = settings.getString("signEncoding");
        String signStandart = settings.getString("signStandart");

        String addressOfTsp = settings.getString("addressOfTsp");

        boolean detach = settings.getBoolean("isDetached");
        boolean signTimestamp = settings.getBoolean("signTimestamp");
        boolean signTimestampData = settings.getBoolean("signTimestampData");

        try {
            // A failed license check is raised as an exception so that the shared catch reports it
            // and also turns the proxy off.
            boolean isLicenseValidate = checkLicenses(isLicense);
            byte[] bytes;
            if (isLicenseValidate) {
                // Only certificates whose category is "MY" are signed. Any other category is
                // rejected with an error before any key or network access.
                if (category.equals("MY")) {

                    // The proxy is turned on before any step that may use the network (chain
                    // building, the timestamp request). Both the success path and the catch block
                    // turn it off again.
                    enableProxy(settings);
                    // Получение ключей и сертификата.
                    if ("HDIMAGE".equals(settings.getMap("signCert").getString("store"))) {
                        keyStore = KeyStoreImpl.MY.getKeyStore();
                    } else {
                        keyStore = KeyStore.getInstance(settings.getMap("signCert").getString("store"));
                        keyStore.load(null, null);
                    }
                    // The key entry is read with an empty password. If the alias is missing, the
                    // key and certificate come back null and the steps that follow fail.
                    Key entryKey = keyStore.getKey(alias, "".toCharArray());
                    Certificate certificate = keyStore.getCertificate(alias);

                    // getKeyPair rejects certificates without the digital-signature key usage. It
                    // returns null when the entry is not a private key.
                    keyPair = this.getKeyPair(certificate, entryKey);
                    // The digest OID is chosen from the certificate's key algorithm. It is used
                    // here only to set up the timestamp service.
                    digestOid = getDigestOID(certificate);

                    // Чтение из файла
                    bytes = readFile(inFile);

                    // The chain is built from the signing certificate. It becomes both the
                    // certificate list for the signer and, through getCollectionStore, the
                    // certificate store written into the message.
                    List<Certificate> chain = utils.buildChainCerts(certificate, mReactContext);

                    CollectionStore collectionStore = getCollectionStore(chain);

                    // Maps signStandart and the two timestamp flags to a CAdES level. For "CMS":
                    // both flags give CAdES_T plus a content timestamp; signTimestampData alone
                    // gives CAdES_BES plus a content timestamp; signTimestamp alone gives CAdES_T;
                    // neither flag gives CAdES_BES. "CAdES-T" and "CAdES-X Long Type 1" map
                    // directly, and any other value gives 0. For example, "CMS" with
                    // signTimestampData true and signTimestamp false gives BES, with a content
                    // timestamp among the signed attributes.
                    int cadesType;
                    // The OIDs that addSigningTimeAttributeCades turns into signed attributes. In
                    // this method signingTime is added on every path.
                    List<ASN1ObjectIdentifier> signingTime = new ArrayList<ASN1ObjectIdentifier>();
                    signingTime.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
                    if (signStandart.equals("CMS")) {
                        if (signTimestamp && signTimestampData) {
                            cadesType = CAdESType.CAdES_T;
                            signingTime.add(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
                        } else if (signTimestampData) {
                            cadesType = CAdESType.CAdES_BES;
                            signingTime.add(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
                        } else if (signTimestamp) {
                            cadesType = CAdESType.CAdES_T;
                        } else {
                            cadesType = CAdESType.CAdES_BES;
                        }
                    } else if (signStandart.equals("CAdES-T")) {
                        cadesType = CAdESType.CAdES_T;
                    } else if (signStandart.equals("CAdES-X Long Type 1")) {
                        cadesType = CAdESType.CAdES_X_Long_Type_1;
                    } else {
                        cadesType = 0;

                    }

                    // The timestamp service is created even when no content timestamp is asked
                    // for. It is only called for the content-timestamp OID, and the timestamp is
                    // taken over the raw input bytes.
                    AttributeTable table = this.addSigningTimeAttributeCades(signingTime, new TimeStampService(addressOfTsp, digestOid, true), bytes);

                    ConcurrentHashMap<String, X509CRL> crlsStore;
                    // Every CRL in the user CRL directory is copied from the map's values into a
                    // set, which is then put into the signing config with the chain.
                    crlsStore = CrlUtils.loadCrlStore(Constants.USER_CRLS_DIR);
                    HashSet<X509CRL> crls = new HashSet<>();
                    Iterator<X509CRL> crlsIter = crlsStore.values().iterator();
                    while (crlsIter.hasNext()) {
                        crls.add(crlsIter.next());
                    }

                    // Данные для подписания
                    CAdESConfig config = new CAdESConfig(bytes, cadesType, collectionStore, chain, keyPair, addressOfTsp, detach, table, crls);

                    byte[] signedData = signCades(config);

                    // The signed message is written in the caller's signEncoding, not always as
                    // raw DER.
                    utils.writingInFileSignData(signedData, outFile, signEncoding);

                    ProxySettings.disableProxy();

                    callback.invoke(null, true);
                } else {
                    throw new Exception("The certificate is not in the store 'MY'.");
                }
            } else {
                throw new Exception("A license error has occurred. Please check if the license is installed.");
            }
        } catch (Exception e) {
            ProxySettings.disableProxy();

            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Creates a detached or attached CAdESSignature from the config and adds one signer using the
     * JCSP provider, the config's algorithms, the chain, the CAdES level, the TSP address, the
     * attribute tables and the CRLs. It then streams the input bytes through open, update and
     * close into memory. Every chain entry must be an X509Certificate, or the cast in the loop
     * throws ClassCastException.
     */
    private byte[] signCades(CAdESConfig config) throws Exception {

        CAdESSignature cadesSign;
        String addressOfTsp = config.getAddressOfTsp();
        PrivateKey privateKey = config.getKeyPair().getPrivate();
        cadesSign = new CAdESSignature(config.isDetach());
        List<X509Certificate> x509certificates = new ArrayList<X509Certificate>();
        for (Certificate certificate : config.getChainCert()) {
            x509certificates.add((X509Certificate) certificate);
        }

        // Подпись с указанием времени создания
        cadesSign.addSigner("JCSP", config.getDigestAlgorithm(),
                config.getEncryptionAlgorithm(),
                privateKey,
                x509certificates,
                config.getCadesType(),
                addressOfTsp,
                false,
                config.getSignAttrTable(),
                config.getUnsignAttrTable(),
                config.getcRLs());

        // The whole message is built in memory. The certificate store is set after update and
        // before close, and bos is read only after close, when the output is complete.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        cadesSign.open(bos);
        cadesSign.update(config.getInData());
        cadesSign.setCertificateStore(config.getCollectionStore());
        cadesSign.close();
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Pairs the certificate's public key with the stored private key. Index 0 of getKeyUsage is
     * the digitalSignature bit, so a certificate without that bit, or one with no KeyUsage
     * extension (a null array), is rejected. When the entry is not a PrivateKey, no check runs and
     * null is returned.
     */
    private KeyPair getKeyPair(Certificate certificate, Key entryKey) throws Exception {

        KeyPair keyPair = null;

        if (entryKey instanceof PrivateKey) {
            boolean[] keyUsageFlags = ((X509Certificate) certificate).getKeyUsage();

            if (keyUsageFlags != null && keyUsageFlags[0]) {
                PublicKey publicKey = certificate.getPublicKey();
                keyPair = new KeyPair(publicKey, (PrivateKey) entryKey);
            } else {
                throw new Exception("This certificate is not intended for signing documents.");
            }
        }

        return keyPair;
    }

    /**
     * Maps the public-key algorithm name to a digest OID. The two 2012 key names get their
     * matching digests, and any other name gets the last OID. verifyOnCert uses the same mapping
     * for hashAlg.
     */
    private String getDigestOID(Certificate certificate) {

        String digestOid;

        if (certificate.getPublicKey().getAlgorithm().equals("GOST3410_2012_512")) {
            digestOid = "1.2.643.7.1.1.2.3";
        } else if (certificate.getPublicKey().getAlgorithm().equals("GOST3410_2012_256")) {
            digestOid = "1.2.643.7.1.1.2.2";
        } else {
            digestOid = "1.2.643.2.2.9";
        }

        return digestOid;
    }

    /**
     * Loads the whole file into memory. The buffer is sized from available() and filled with a
     * single read call.
     */
    private byte[] readFile(String pathFileIn) throws IOException {
        byte[] fileBytes;
        // Чтение из файла
        InputStream stream = new FileInputStream(pathFileIn);
        fileBytes = new byte[stream.available()];
        stream.read(fileBytes, 0, fileBytes.length);
        stream.close();
        return fileBytes;
    }

    /**
     * Re-encodes each certificate as a Bouncy Castle X509CertificateHolder, in chain order, so the
     * chain can be passed as a CollectionStore. A certificate that fails to encode makes the whole
     * call throw.
     */
    private CollectionStore getCollectionStore(List<Certificate> chainCert) throws Exception {

        Collection<X509CertificateHolder> holderCollection = new ArrayList<X509CertificateHolder>();

        for (Certificate certificate : chainCert) {
            X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
            holderCollection.add(holder);
        }

        return new CollectionStore(holderCollection);
    }

    // Атрибут, содержащий время подписи signingTime
    private AttributeTable addSigningTimeAttributeCades(List<ASN1ObjectIdentifier> ids, TimeStampService service, byte[] content) throws Exception {

        // Builds a Bouncy Castle AttributeTable keyed by attribute OID. Because of the key, a
        // repeated OID in ids produces only one attribute, the last one written. Only the
        // signingTime and content-timestamp OIDs are handled, and any other OID in the list is
        // ignored.
        Hashtable attributes = new Hashtable();

        for (ASN1ObjectIdentifier id : ids) {
            // CMSAttributes.signingTime is the same OID as
            // PKCSObjectIdentifiers.pkcs_9_at_signingTime, which the callers add, so this branch
            // fires. The value is the current time at the moment the table is built.
            if (id.equals(CMSAttributes.signingTime)) {
                Attribute signingTime = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date())));
                attributes.put(signingTime.getAttrType(), signingTime);
            }
            if (id.equals(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp)) {
                // Asks the TSP for a token over the content. A network or TSP failure here aborts
                // the whole signing operation.
                TimeStampToken timestamp = service.getTimeStampTokenByte(content);
                /**
                 * id-aa-ets-contentTimestamp OBJECT IDENTIFIER ::= { iso(1)
                 * member-body(2) us(840) rsadsi(113549) pkcs(1) pkcs9(9)
                 * aa(16) 20 }
                 */
                Attribute contentTimestamp = new Attribute(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp, new DERSet(timestamp.toCMSSignedData().toASN1Structure()));
                attributes.put(contentTimestamp.getAttrType(), contentTimestamp);
            }
        }
        return new AttributeTable(attributes);
    }

    /**
     * data carries the license token. pathFileIn is the source file for detached signatures.
     * sinFile is both read as the existing signature and overwritten with the co-signed result, in
     * signEncoding. The detach argument only controls the check that the source file exists;
     * whether the message is detached is decided from sinFile itself.
     */
    @ReactMethod
    public void coSign(String data, String pathFileIn, String sinFile, String signEncoding, boolean detach, ReadableMap settings, Callback callback) {
        byte[] signedData;
        byte[] inData;
        String digestOid;
        KeyStore keyStore;
        String alias = settings.getMap("signCert").getString("alias");
        String category = settings.getMap("signCert").getString("category");
        KeyPair keyPair;
        String signStandart = settings.getString("signStandart");
        String addressOfTsp = settings.getString("addressOfTsp");
        boolean signTimestamp = settings.getBoolean("signTimestamp");
        boolean signTimestampData = settings.getBoolean("signTimestampData");

        try {
            boolean isLicenseValidate = checkLicenses(data);
            if (isLicenseValidate) {
                if (category.equals("MY")) {
                    // The source file has to exist only when the caller reports a detached
                    // signature. This check runs before the proxy is turned on.
                    if (detach) {
                        if (!utils.isExistFile(pathFileIn)) {
                            throw new Exception("Source file not found");
                        }
                    }

                    enableProxy(settings);
                    // Получение ключей и сертификата.
                    if ("HDIMAGE".equals(settings.getMap("signCert").getString("store"))) {
                        keyStore = KeyStoreImpl.MY.getKeyStore();
                    } else {
                        keyStore = KeyStore.getInstance(settings.getMap("signCert").getString("store"));
                        keyStore.load(null, null);
                    }

                    // A message with no encapsulated content counts as detached. This flag, not
                    // the detach argument, decides how the content is found and how the new
                    // signature is built.
                    boolean isDetach = this.isDetachedSignMessage(sinFile, signEncoding);

                    Key entryKey = keyStore.getKey(alias, "".toCharArray());
                    Certificate certificate = keyStore.getCertificate(alias);

                    keyPair = getKeyPair(certificate, entryKey);

                    digestOid = getDigestOID(certificate);

                    List<Certificate> chain = utils.buildChainCerts(certificate, mReactContext);

                    CollectionStore collectionStore = getCollectionStore(chain);

                    // The existing signature is decoded from signEncoding. Both parsing and the
                    // final write use these bytes.
                    signedData = utils.reading_signedFile(sinFile, signEncoding);

                    // Чтение из файла
                    if (isDetach) {
                        inData = readFile(pathFileIn);
                    } else {
                        inData = null;
                    }

                    int cadesType;
                    List<ASN1ObjectIdentifier> signingTime = new ArrayList<ASN1ObjectIdentifier>();
                    signingTime.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
                    // Uses the same level mapping as sign. For "CAdES-T", signingTime is added a
                    // second time, but because the attribute table is keyed by OID it still
                    // appears once.
                    if (signStandart.equals("CMS")) {
                        if (signTimestamp && signTimestampData) {
                            cadesType = CAdESType.CAdES_T;
                            signingTime.add(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
                        } else if (signTimestampData) {
                            cadesType = CAdESType.CAdES_BES;
                            signingTime.add(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
                        } else if (signTimestamp) {
                            cadesType = CAdESType.CAdES_T;
                        } else {
                            cadesType = CAdESType.CAdES_BES;
                        }
                    } else if (signStandart.equals("CAdES-T")) {
                        cadesType = CAdESType.CAdES_T;
                        signingTime.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
                    } else if (signStandart.equals("CAdES-X Long Type 1")) {
                        cadesType = CAdESType.CAdES_X_Long_Type_1;
                    } else {
                        cadesType = 0;

                    }

                    // The content timestamp covers the source file for a detached message and the
                    // encapsulated content otherwise. extractRawDataFromSignFile is only reached
                    // in the attached case, where it returns non-null bytes.
                    AttributeTable table = this.addSigningTimeAttributeCades(signingTime, new TimeStampService(addressOfTsp, digestOid, true), isDetach ? inData : this.extractRawDataFromSignFile(signedData));

                    ConcurrentHashMap<String, X509CRL> crlsStore;
                    crlsStore = CrlUtils.loadCrlStore(Constants.USER_CRLS_DIR);
                    HashSet<X509CRL> crls = new HashSet<>();
                    Iterator<X509CRL> crlsIter = crlsStore.values().iterator();
                    while (crlsIter.hasNext()) {
                        crls.add(crlsIter.next());
                    }

                    // Данные для подписания
                    CAdESConfig config = new CAdESConfig(signedData,
                            inData,
                            cadesType,
                            collectionStore,
                            chain,
                            keyPair,
                            addressOfTsp,
                            isDetach,
                            table,
                            null,
                            null,
                            null,
                            crls
                    );

                    byte[] signature = this.coSignCades(config);

                    // The co-signed message replaces sinFile in the same encoding it was read
                    // from.
                    utils.writingInFileSignData(signature, sinFile, signEncoding);

                    ProxySettings.disableProxy();

                    callback.invoke(null, true);
                } else {
                    throw new Exception("The certificate is not in the store 'MY'.");
                }
            } else {
                throw new Exception("A license error has occurred. Please check if the license is installed.");
            }
        } catch (Exception e) {
            ProxySettings.disableProxy();
            callback.invoke(e.toString(), null);
        }

    }

    /**
     * Merges one new signer into an existing message. It collects the old SignerInformation
     * objects and signer certificates, makes a fresh one-signer message over the same content with
     * signCades, and puts that signer first. It then rewrites the original message twice: once
     * with the combined signer set and once with the combined certificate set. For example, a file
     * signed by A and B, co-signed by C, ends up with signers [C, A, B].
     */
    private byte[] coSignCades(CAdESConfig config) throws Exception {

        // Из файла подписи получаем существующие подписи
        CAdESSignature adESSignature = new CAdESSignature(new ByteArrayInputStream(config.getInData()), null, null);
        // The original message bytes are saved here because config.setInData below replaces them,
        // and replaceSigners still needs the original.
        byte[] inData = config.getInData();

        List<SignerInformation> signers = new ArrayList<>();
        Set<Certificate> chainCerts = new HashSet<Certificate>();
        for (CAdESSigner existingSigner : adESSignature.getCAdESSignerInfos()) {
            signers.add(existingSigner.getSignerInfo());
            chainCerts.add(existingSigner.getSignerCertificate());
        }

        config.setCollectionStore(getCollectionStore(config.getChainCert()));
        byte[] unsignedData = this.extractRawDataFromSignFile(config.getInData());
        // A null result means the existing message is detached, so the separately read source
        // bytes are signed instead. Either way, the new signer signs the same content as the
        // existing ones.
        config.setInData((unsignedData == null) ? config.getSrcData() : unsignedData);

        // signCades uses config.isDetach(), so the temporary message has the same attached or
        // detached form as the original. The variable is reused to hold that encoded message.
        unsignedData = this.signCades(config);

        adESSignature = new CAdESSignature(unsignedData, null, null);
        CAdESSigner adESSigner = adESSignature.getCAdESSignerInfo(0);
        // Index 0 puts the new signer before every existing signer in the rewritten SignerInfos
        // set.
        signers.add(0, adESSigner.getSignerInfo());
        // The certificates the new signer carries are added to the old signers' certificates. The
        // HashSet drops certificates that compare equal.
        chainCerts.addAll(adESSigner.getSignatureCertificates());

        JcaCertStore jcaCertStore = new JcaCertStore(chainCerts);
        SignerInformationStore signerInformationStore = new SignerInformationStore(signers);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // First pass: keeps the original content and swaps in the combined signer set. Second
        // pass: reads that output and swaps in the combined certificate store, passing null for
        // the attribute-certificate and CRL stores.
        CMSSignedDataParser.replaceSigners(new ByteArrayInputStream(inData), signerInformationStore, output);

        InputStream _in = new ByteArrayInputStream(output.toByteArray());

        CMSSignedDataParser.replaceCertificatesAndCRLs(_in, jcaCertStore, null, null, signed);

        return signed.toByteArray();
    }

    /**
     * Decodes BER ContentInfo bytes and requires the signedData content type, throwing otherwise.
     * It returns the encapsulated content octets, or null when the message carries no content
     * (detached).
     */
    private byte[] extractRawDataFromSignFile(byte[] signData) throws Exception {
        Asn1BerDecodeBuffer decodeBuffer = new Asn1BerDecodeBuffer(signData);

        ContentInfo contentInfo = new ContentInfo();
        SignedData signedData;

        contentInfo.decode(decodeBuffer);

        OID signedOid = new OID("1.2.840.113549.1.7.2");

        if (!signedOid.eq(contentInfo.contentType.value)) {
            throw new Exception("Signed OID not supported.");
        }

        signedData = (SignedData) contentInfo.content;

        return (signedData.encapContentInfo.eContent != null) ? signedData.encapContentInfo.eContent.value : null;
    }

    /**
     * An empty pathFileSrc means the signature is treated as attached and inData stays null. A
     * source path that does not exist is reported with a plain message rather than exception text.
     * Every signer must verify: the first failure throws, the catch reports it, and (null, true)
     * is sent only when all signers pass.
     */
    @ReactMethod
    public void verify(String pathFileSrc, String pathFileSign, String signEncoding, Callback callback) {
        byte[] inData;
        byte[] signData;
        File file;

        try {
            signData = utils.reading_signedFile(pathFileSign, signEncoding);

            if (!pathFileSrc.equals("")) {
                file = new File(pathFileSrc);
                if (!file.exists()) {
                    callback.invoke("Source file not found.", null);
                    return;
                } else {
                    inData = readFile(pathFileSrc);
                }
            } else {
                inData = null;
            }

            CAdESSignature adESSignature = new CAdESSignature(signData, inData, null);

            for (int i = 0; i < adESSignature.getCAdESSignerInfos().length; i++) {
                CAdESSigner adESSigner = adESSignature.getCAdESSignerInfo(i);
                X509Certificate certificate = adESSigner.getSignerCertificate();

                Set<X509Certificate> certs = new HashSet<X509Certificate>();

                // CAdES_BES and CAdES_T signers are checked against the chain without its root, as
                // built from the local stores. Any other type is checked against the signer
                // certificate alone.
                if (adESSigner.getSignatureType().equals(CAdESType.CAdES_BES) || adESSigner.getSignatureType().equals(CAdESType.CAdES_T)) {

                    List<Certificate> chain = utils.getChainCertWithoutRoot(certificate);
                    for (Certificate cert : chain) {
                        certs.add((X509Certificate) cert);
                    }

                } else {
                    certs.add(certificate);
                }
                adESSigner.verify(certs, null, null, true);
            }
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }

    }

    /**
     * Writes the encapsulated content of an attached signature to destFile, using the "DER" mode
     * of writingInFileSignData. A detached message, or one whose content type is not signedData,
     * is reported as an error through the callback.
     */
    @ReactMethod
    public void unSign(String pathFileSign, String signEncoding, String destFile, Callback callback) {
        byte[] fileBytes;
        Asn1BerDecodeBuffer decodeBuffer;
        ContentInfo contentInfo;
        SignedData signedData;

        try {
            fileBytes = utils.reading_signedFile(pathFileSign, signEncoding);

            decodeBuffer = new Asn1BerDecodeBuffer(fileBytes);

            contentInfo = new ContentInfo();
            contentInfo.decode(decodeBuffer);

            OID signedOid = new OID("1.2.840.113549.1.7.2");

            if (!signedOid.eq(contentInfo.contentType.value)) {
                throw new Exception("Signed OID not supported.");
            }

            signedData = (SignedData) contentInfo.content;

            if (signedData.encapContentInfo.eContent != null) {
                byte[] content;
                content = signedData.encapContentInfo.eContent.value;

                utils.writingInFileSignData(content, destFile, "DER");

                callback.invoke(null, true);
            } else {
                throw new Exception("It is impossible to remove the signature with the detached signature.");
            }

        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * Builds a JSON report in three try blocks. The first reads the file, the second decodes it
     * and loads the signed content, and the third reports each signer; the first two return early
     * on failure. For each SignerInfo the report holds the first embedded certificate that
     * verifies it, the signing time, the chain and chain status, the signature status, the
     * signature type, timestamps and OCSP data. The callback gets the array as a string.
     */
    @ReactMethod
    public void getSignInfo(String pathFileIn, String pathFileSign, String signEncoding, Callback callback) {
        Asn1BerDecodeBuffer decodeBuffer;
        ContentInfo ci;
        SignedData sd;
        SignerInfo si;
        byte[] signData;
        byte[] inData;
        JSONObject certJSON = null;
        JSONArray arrJSON = null;
        JSONArray arrStatusTimestamp = null;
        JSONObject ocsp = null;
        OID eContentTypeOID;

        JSONArray arrJSONOlderSign = new JSONArray();

        try {
            signData = utils.reading_signedFile(pathFileSign, signEncoding);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
            return;
        }

        try {
            decodeBuffer = new Asn1BerDecodeBuffer(signData);

            ci = new ContentInfo();
            ci.decode(decodeBuffer);

            OID signedOid = new OID("1.2.840.113549.1.7.2");

            if (!signedOid.eq(ci.contentType.value)) {
                throw new Exception("Signed OID not supported.");
            }

            sd = (SignedData) ci.content;

            // An attached message provides its own content. A detached one needs pathFileIn, and a
            // missing file is reported as "Error set content".
            if (sd.encapContentInfo.eContent != null) {
                inData = sd.encapContentInfo.eContent.value;
            } else {
                File file = new File(pathFileIn);
                if (!file.exists()) {
                    throw new Exception("Error set content");
                }

                InputStream inputStream = new FileInputStream(pathFileIn);

                byte[] fileBytes = new byte[inputStream.available()];
                inputStream.read(fileBytes, 0, fileBytes.length);
                inputStream.close();

                inData = fileBytes;
            }

            List digestOidList = new LinkedList<>();
            for (int i = 0; i < sd.digestAlgorithms.elements.length; i++) {
                digestOidList.add(new OID(sd.digestAlgorithms.elements[i].algorithm.value));
            }

            eContentTypeOID = new OID(sd.encapContentInfo.eContentType.value);

            // The report relies on certificates embedded in the message. Without them, the call
            // ends here with an error.
            if (sd.certificates == null) {
                throw new Exception("Certificates for validation are not found.");
            }
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
            return;
        }

        try {

            // Parses the message again with the library, together with the content, so that each
            // signer can later be verified as a whole through CAdESSigner.
            CAdESSignature cAdESSignature = new CAdESSignature(signData, inData, null);

            for (int i = 0; i < sd.signerInfos.elements.length; i++) {
                JSONObject signJSON = new JSONObject();
                JSONObject signInfoJSON = new JSONObject();
                si = sd.signerInfos.elements[i];
                // The timestamp and OCSP values are reset for each signer. certJSON and arrJSON
                // are replaced inside the certificate loop instead.
                arrStatusTimestamp = null;
                ocsp = null;

                // Tries every embedded certificate against this signer and stops at the first one
                // that verifies. If none verifies, the last certificate is still used to fill the
                // certificate, chain and status fields.
                for (int j = 0; j < sd.certificates.elements.length; j++) {
                    arrJSON = new JSONArray();
                    certJSON = new JSONObject();

                    Asn1BerEncodeBuffer asnBuf = new Asn1BerEncodeBuffer();

                    sd.certificates.elements[j].encode(asnBuf);

                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(asnBuf.getInputStream());

                    // A wrong certificate normally gives false, through the SigningCertificateV2
                    // check or the signature check. A missing content-type or message-digest
                    // attribute, or a digest mismatch, throws instead. That exception is not
                    // caught in this loop, so it ends the whole report through the outer catch.
                    boolean res = this.verifyOnCert(x509Certificate, sd.signerInfos.elements[i], inData, eContentTypeOID, true);

                    // Дата подписи
                    Asn1UTCTime asn1UTCTime;
                    ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute timeAttribute = null;
                    // The signing time is taken from the signedAttrs entry with the signingTime
                    // OID, read as a UTCTime and stored in epoch milliseconds. It is "" when the
                    // signer has no signed attributes or no such attribute. The value is written
                    // again on each certificate pass but does not change.
                    if (si.signedAttrs != null) {
                        ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute[] attrs = si.signedAttrs.elements;
                        Asn1ObjectIdentifier attrOid = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.5").value);
                        for (int k = 0; k < attrs.length; k++) {
                            if (attrs[k].type.equals(attrOid)) {
                                timeAttribute = attrs[k];
                                break;
                            }
                        }
                        if (timeAttribute != null) {
                            asn1UTCTime = (Asn1UTCTime) ((ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Time) timeAttribute.values.elements[0]).getElement();
                            signJSON.put("signingTime", asn1UTCTime.getTime().getTime());
                        } else {
                            signJSON.put("signingTime", "");
                        }
                    } else {
                        signJSON.put("signingTime", "");
                    }

                    if (!res) {
                        if (j == sd.certificates.elements.length - 1) {
                            try {
                                certJSON = utils.convertX509CertificateToJSONObject(x509Certificate, "", "", "", mReactContext);

                                arrJSON = utils.getChainCerts(x509Certificate, "", "", mReactContext);
                            } catch (Exception e) {
                                arrJSON.put("");
                            }

                            try {
                                // statusCert holds the "chainBuilding" entry of Utils.buildChain.
                                // Any exception while building the chain records false instead of
                                // failing the report.
                                HashMap<String, Boolean> chainStatus = Utils.buildChain(x509Certificate, mReactContext);
                                signJSON.put("statusCert", chainStatus.get("chainBuilding"));
                            } catch (Exception e) {
                                signJSON.put("statusCert", false);
                            }

                        }
                    } else {
                        try {
                            certJSON = utils.convertX509CertificateToJSONObject(x509Certificate, "", "", "", mReactContext);

                            arrJSON = utils.getChainCerts(x509Certificate, "", "", mReactContext);
                        } catch (Exception e) {
                            // When converting the certificate or its chain throws, arrJSON
                            // receives a single "" entry. certJSON keeps whatever it held before
                            // the failing call.
                            arrJSON.put("");
                        }

                        try {
                            HashMap<String, Boolean> chainStatus = Utils.buildChain(x509Certificate, mReactContext);
                            signJSON.put("statusCert", chainStatus.get("chainBuilding"));
                        } catch (Exception e) {
                            signJSON.put("statusCert", false);
                        }

                        break;
                    }
                }

                // ContentTimestamp
                boolean tContentTstamp = false;
                // A signer with no signed attributes gets an empty array, so the scan finds
                // nothing. Each content-timestamp attribute found (OID ending 2.20) replaces
                // arrStatusTimestamp with a new array that holds its info at index 0.
                ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute[] attrsSigner = si.signedAttrs != null ? si.signedAttrs.elements : new ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute[0];
                Asn1ObjectIdentifier attrOid = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.16.2.20").value);
                for (int k = 0; k < attrsSigner.length; k++) {
                    if (attrsSigner[k].type.equals(attrOid)) {
                        tContentTstamp = true;
                        arrStatusTimestamp = new JSONArray();
                        arrStatusTimestamp.put(0, getTimestampCmsInfo(attrsSigner, "1.2.840.113549.1.9.16.2.20"));
                    }
                }

                boolean timestampSign = false;
                boolean certificatesReferences = false;
                boolean revocationRefs = false;
                boolean revocationValues = false;
                Asn1GeneralizedTime ocspSignStamp = null;

                // The OIDs below are matched against the signer's unsigned attributes. The flags
                // they set decide the signature type and which helpers build the timestamp and
                // OCSP sections.
                Asn1ObjectIdentifier attrCmsTimestampOID = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.16.2.14").value);
                Asn1ObjectIdentifier attrCmsCertificatesReferencesOID = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.16.2.25").value);
                Asn1ObjectIdentifier attrCmsRevocationRefsOID = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.16.2.24").value);
                Asn1ObjectIdentifier attrCmsRevocationValuesOID = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.16.2.23").value);

                if (si.unsignedAttrs != null) {
                    // ocsp starts as an empty object whenever unsigned attributes exist, and stays
                    // null otherwise. It is replaced later only in the branch with all three
                    // attributes.
                    ocsp = new JSONObject();
                    ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute[] attrs = si.unsignedAttrs.elements;
                    for (int k = 0; k < attrs.length; k++) {

                        Asn1ObjectIdentifier atrOid = attrs[k].type;

                        if (atrOid.equals(attrCmsTimestampOID)) {
                            timestampSign = true;
                            // If the signature timestamp's genTime is not in the future (allowing
                            // for its accuracy), it is kept as the reference time for the OCSP
                            // freshness check; otherwise null is kept. When several such
                            // attributes exist, the last one wins.
                            ocspSignStamp = verifyTspSignature(attrs[k]);
                        } else if (atrOid.equals(attrCmsCertificatesReferencesOID)) {
                            certificatesReferences = true;
                        }
                    }

                    // A second pass over the same attributes sets the two revocation flags.
                    // Because the passes are separate, attribute order does not matter.
                    for (int k = 0; k < attrs.length; k++) {
                        Asn1ObjectIdentifier atrOid = attrs[k].type;
                        if (atrOid.equals(attrCmsRevocationRefsOID)) {
                            revocationRefs = true;
                        } else if (atrOid.equals(attrCmsRevocationValuesOID)) {
                            revocationValues = true;
                        }
                    }
                }

                CAdESSigner signer = cAdESSignature.getCAdESSignerInfo(i);

                X509Certificate cert = signer.getSignerCertificate();
                Set<X509Certificate> certs = new HashSet<>();

                // The type comes from the unsigned attributes. All of the 2.25, 2.24 and 2.23
                // attributes give CADES; otherwise, no 2.14 attribute gives CMS; otherwise
                // CADES_T. For example, unsigned attributes {2.14} give CADES_T, and {2.14, 2.25,
                // 2.24, 2.23} give CADES. unsignedAttrs is non-null in this branch because these
                // flags can only be set inside the non-null block above.
                if (certificatesReferences && (revocationRefs && revocationValues)) {
                    signInfoJSON.put("type", SignStandart.CADES);

                    try {
                        certs.add(cert);
                        // The CADES type is checked against the signer certificate alone. A
                        // failure sets statusSign to false instead of ending the report.
                        signer.verify(certs, null, null, true);
                        signJSON.put("statusSign", true);
                    } catch (Exception e) {
                        signJSON.put("statusSign", false);
                    }

                    // This replaces any content-timestamp array built above with the two-element
                    // [ESC, signature] array from getTimestampCadesInfo. The OCSP section is
                    // checked against the signature timestamp time.
                    arrStatusTimestamp = getTimestampCadesInfo(si.unsignedAttrs.elements, "1.2.840.113549.1.9.16.2.14", "1.2.840.113549.1.9.16.2.25");
                    ocsp = getOcspInfo(si.unsignedAttrs.elements, "1.2.840.113549.1.9.16.2.24", "1.2.840.113549.1.9.16.2.23", ocspSignStamp);
                } else if (!timestampSign) {
                    signInfoJSON.put("type", SignStandart.CMS);
                    try {
                        // CMS-type signers are checked against the chain without its root, just as
                        // in verify.
                        List<Certificate> certList = utils.getChainCertWithoutRoot(cert);
                        for (Certificate certificate : certList) {
                            certs.add((X509Certificate) certificate);
                        }

                        signer.verify(certs, null, null, true);
                        signJSON.put("statusSign", true);
                    } catch (Exception e) {
                        signJSON.put("statusSign", false);
                    }

                    if (timestampSign) {
                        JSONObject esc = getTimestampCmsInfo(si.unsignedAttrs.elements, "1.2.840.113549.1.9.16.2.14");

                        if (tContentTstamp) {
                            arrStatusTimestamp.put(1, esc);
                        } else {
                            arrStatusTimestamp = new JSONArray();
                            arrStatusTimestamp.put(0, esc);
                        }
                    }
                } else {
                    // The CADES_T branch is reached only when a 2.14 attribute was seen, so
                    // unsignedAttrs is non-null and getTimestampCmsInfo finds the signature
                    // timestamp.
                    signInfoJSON.put("type", SignStandart.CADES_T);

                    JSONObject esc = getTimestampCmsInfo(si.unsignedAttrs.elements, "1.2.840.113549.1.9.16.2.14");

                    try {
                        List<Certificate> certList = utils.getChainCertWithoutRoot(cert);
                        for (Certificate certificate : certList) {
                            certs.add((X509Certificate) certificate);
                        }

                        signer.verify(certs, null, null, true);
                        signJSON.put("statusSign", true);
                    } catch (Exception e) {
                        signJSON.put("statusSign", false);
                    }

                    // When a content timestamp was found, arrStatusTimestamp already exists, and
                    // the signature timestamp goes to index 1. Otherwise a new array holds it at
                    // index 0.
                    if (tContentTstamp) {
                        arrStatusTimestamp.put(1, esc);
                    } else {
                        arrStatusTimestamp = new JSONArray();
                        arrStatusTimestamp.put(0, esc);
                    }
                }

                // Reads and decodes the signature file again for each signer just to report
                // whether the message is detached.
                signInfoJSON.put("isDetached", isDetachedSignMessage(pathFileSign, signEncoding));
                signInfoJSON.put("certificate", certJSON);

                signInfoJSON.put("signStatus", signJSON);
                signInfoJSON.put("certificateChain", arrJSON);
                signInfoJSON.put("timestamp", arrStatusTimestamp);
                signInfoJSON.put("ocsp", ocsp);

                arrJSONOlderSign.put(signInfoJSON);
            }
            callback.invoke(null, arrJSONOlderSign.toString());
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * Finds the attribute with the given OID in attrs and describes its timestamp token. It
     * returns null when no attribute matches; when several match, the last one wins. type is
     * SIGNATURE for 2.14, CONTENT for 2.20 and left out for other OIDs. verifyTime is genTime and
     * time is the current time, both in epoch milliseconds. The token's TSTInfo is decoded from
     * the encapsulated content of its SignedData.
     */
    public JSONObject getTimestampCmsInfo(ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute[] attrs, String oidTypeTimestamp) throws Exception {

        Asn1ObjectIdentifier escOID = new Asn1ObjectIdentifier(new OID(oidTypeTimestamp).value);

        Asn1ObjectIdentifier sigTstampOID = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.16.2.14").value);

        Asn1ObjectIdentifier attrContentTstamp = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.16.2.20").value);

        JSONObject esc = null;

        for (int k = 0; k < attrs.length; k++) {
            Asn1ObjectIdentifier atrOid = attrs[k].type;
            if (atrOid.equals(escOID)) {
                esc = new JSONObject();

                if (atrOid.equals(sigTstampOID)) {
                    esc.put("type", TimestampType.SIGNATURE.toString());
                } else if (atrOid.equals(attrContentTstamp)) {
                    esc.put("type", TimestampType.CONTENT.toString());
                }

                Asn1Type[] values = attrs[k].values.elements;

                ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken timeStampToken = new ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken(new int[]{1, 2, 840, 113549, 1, 7, 2}, values[0]);
                Asn1ObjectIdentifier idSignedData = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.7.2").value);

                if (timeStampToken.contentType.equals(idSignedData)) {

                    SignedData sgsd = (SignedData) ((ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken) timeStampToken.content).content;

                    OID eContentTypeOIDTST = new OID(sgsd.encapContentInfo.eContentType.value);

                    byte[] inDataTST = sgsd.encapContentInfo.eContent.value;
                    Asn1BerDecodeBuffer asn1BerDecodeBuffer = new Asn1BerDecodeBuffer(inDataTST);

                    TSTInfo tstInfo = new TSTInfo();
                    tstInfo.decode(asn1BerDecodeBuffer);

                    Date now = new Date();

                    esc.put("verifyTime", tstInfo.genTime.getTime().getTime().getTime());
                    esc.put("serialNumber", tstInfo.serialNumber.toString());
                    esc.put("time", now.getTime());
                    if (tstInfo.accuracy != null) {
                        // Only the whole-seconds field of the accuracy is used, converted to
                        // microseconds and followed by a unit suffix. For example, seconds = 1
                        // gives "1000000 мкс", and any millisecond or microsecond part is ignored.
                        // With no accuracy the field is "".
                        esc.put("accuracy", (int) tstInfo.accuracy.seconds.value * 1000000 + " мкс");
                    } else {
                        esc.put("accuracy", "");
                    }

                    StringBuilder stringBuilder = new StringBuilder();
                    // Joins the policy OID arcs with dots. For example, arcs {1, 2, 3} become
                    // "1.2.3".
                    for (int j = 0; j < tstInfo.policy.value.length; j++) {
                        if (stringBuilder.length() != 0) {
                            stringBuilder.append(".");
                        }
                        stringBuilder.append(tstInfo.policy.value[j]);
                    }

                    esc.put("policyID", stringBuilder);

                    JSONObject certInfo = null;
                    JSONArray arrCerts = null;

                    // For each signer of the token, every embedded certificate is tried with
                    // verifyOnCert. One that verifies supplies the certificate JSON and chain.
                    // status becomes true only when genTime is before now and the chain builds; if
                    // not, status is left unset, and an exception while building the chain sets it
                    // to false.
                    for (int j = 0; j < sgsd.signerInfos.elements.length; j++) {
                        if (sgsd.certificates != null) {
                            for (int m = 0; m < sgsd.certificates.elements.length; m++) {
                                arrCerts = new JSONArray();
                                certInfo = new JSONObject();
                                Asn1BerEncodeBuffer asnBuf = new Asn1BerEncodeBuffer();

                                sgsd.certificates.elements[m].encode(asnBuf);

                                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                                X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(asnBuf.getInputStream());

                                boolean res = this.verifyOnCert(x509Certificate, sgsd.signerInfos.elements[j], inDataTST, eContentTypeOIDTST, true);

                                if (res) {
                                    try {
                                        certInfo = utils.convertX509CertificateToJSONObject(x509Certificate, "", "", "", mReactContext);

                                        arrCerts = utils.getChainCerts(x509Certificate, "", "", mReactContext);
                                    } catch (Exception e) {
                                        arrCerts.put("");
                                    }

                                    try {
                                        HashMap<String, Boolean> chainStatus = Utils.buildChain(x509Certificate, mReactContext);
                                        if (now.compareTo(tstInfo.genTime.getTime().getTime()) > 0 && chainStatus.get("chainBuilding")) {
                                            esc.put("status", true);
                                        }
                                    } catch (Exception e) {
                                        esc.put("status", false);
                                    }
                                }
                            }
                        } else {
                            // A token without embedded certificates takes its certificate from the
                            // signer's unsigned 2.23 attribute, decoded as CertificateValues. Only
                            // the first entry is reported, with no signature check and no status.
                            ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute[] unSign = sgsd.signerInfos.elements[j].unsignedAttrs.elements;

                            Asn1ObjectIdentifier attrCmsCertificatesValuesOID = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.16.2.23").value);

                            for (int m = 0; m < unSign.length; m++) {
                                if (unSign[m].type.equals(attrCmsCertificatesValuesOID)) {
                                    CertificateValues certificateValues = (CertificateValues) unSign[m].values.elements[0];

                                    arrCerts = new JSONArray();
                                    certInfo = new JSONObject();
                                    Asn1BerEncodeBuffer asnBuf = new Asn1BerEncodeBuffer();

                                    certificateValues.elements[0].encode(asnBuf);

                                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                                    X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(asnBuf.getInputStream());

                                    try {
                                        certInfo = utils.convertX509CertificateToJSONObject(x509Certificate, "", "", "", mReactContext);

                                        arrCerts = utils.getChainCerts(x509Certificate, "", "", mReactContext);
                                    } catch (Exception e) {
                                        arrCerts.put("");
                                    }
                                }
                            }
                        }
                    }
                    esc.put("certificate", certInfo);
                    esc.put("certificates", arrCerts);
                }
            }
        }

        return esc;
    }

    /**
     * Always returns a two-element array. Index 0 describes the ocspTstamp attribute as type ESC,
     * and index 1 describes the signatureTstamp attribute as type SIGNATURE. Either object stays
     * empty when its attribute is missing. Certificate data and a positive status are taken only
     * from the ESC token and copied into both objects.
     */
    public JSONArray getTimestampCadesInfo(ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute[] attrs, String signatureTstamp, String ocspTstamp) throws Exception {
        Asn1ObjectIdentifier ocspTstampOID = new Asn1ObjectIdentifier(new OID(ocspTstamp).value);
        Asn1ObjectIdentifier sigTstampOID = new Asn1ObjectIdentifier(new OID(signatureTstamp).value);

        JSONArray tstamps = new JSONArray();

        JSONObject esc = new JSONObject();
        JSONObject sig = new JSONObject();

        JSONObject certInfo = null;
        JSONArray arrCerts = null;

        for (int k = 0; k < attrs.length; k++) {
            Asn1ObjectIdentifier atrOid = attrs[k].type;
            Asn1ObjectIdentifier idSignedData = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.7.2").value);
            if (atrOid.equals(ocspTstampOID)) {
                esc.put("type", TimestampType.ESC.toString());

                Asn1Type[] values = attrs[k].values.elements;

                ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken timeStampToken = new ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken(new int[]{1, 2, 840, 113549, 1, 7, 2}, values[0]);

                if (timeStampToken.contentType.equals(idSignedData)) {

                    SignedData sigdata = (SignedData) ((ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken) timeStampToken.content).content;

                    OID eContentTypeOIDTST = new OID(sigdata.encapContentInfo.eContentType.value);

                    byte[] inDataTST = sigdata.encapContentInfo.eContent.value;
                    Asn1BerDecodeBuffer asn1BerDecodeBuffer = new Asn1BerDecodeBuffer(inDataTST);

                    TSTInfo tstInfo = new TSTInfo();
                    tstInfo.decode(asn1BerDecodeBuffer);

                    Date now = new Date();

                    esc.put("verifyTime", tstInfo.genTime.getTime().getTime().getTime());
                    esc.put("serialNumber", tstInfo.serialNumber.toString());
                    esc.put("time", now.getTime());
                    if (tstInfo.accuracy != null) {
                        esc.put("accuracy", (int) tstInfo.accuracy.seconds.value * 1000000 + " мкс");
                    } else {
                        esc.put("accuracy", "");
                    }

                    StringBuilder stringBuilder = new StringBuilder();
                    for (int j = 0; j < tstInfo.policy.value.length; j++) {
                        if (stringBuilder.length() != 0) {
                            stringBuilder.append(".");
                        }
                        stringBuilder.append(tstInfo.policy.value[j]);
                    }

                    esc.put("policyID", stringBuilder);

                    // Tries every certificate of the token against every one of its signers.
                    // status is set to true in both objects only when genTime is before now and
                    // the chain builds, and to false in both when building the chain throws.
                    for (int j = 0; j < sigdata.signerInfos.elements.length; j++) {
                        for (int m = 0; m < sigdata.certificates.elements.length; m++) {
                            arrCerts = new JSONArray();
                            certInfo = new JSONObject();
                            Asn1BerEncodeBuffer asnBuf = new Asn1BerEncodeBuffer();

                            sigdata.certificates.elements[m].encode(asnBuf);

                            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                            X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(asnBuf.getInputStream());

                            boolean res = this.verifyOnCert(x509Certificate, sigdata.signerInfos.elements[j], inDataTST, eContentTypeOIDTST, true);

                            if (res) {
                                try {
                                    certInfo = utils.convertX509CertificateToJSONObject(x509Certificate, "", "", "", mReactContext);

                                    arrCerts = utils.getChainCerts(x509Certificate, "", "", mReactContext);
                                } catch (Exception e) {
                                    arrCerts.put("");
                                }

                                try {
                                    HashMap<String, Boolean> chainStatus = Utils.buildChain(x509Certificate, mReactContext);

                                    if (now.compareTo(tstInfo.genTime.getTime().getTime()) > 0 && chainStatus.get("chainBuilding")) {
                                        esc.put("status", true);
                                        sig.put("status", true);
                                    }
                                } catch (Exception e) {
                                    esc.put("status", false);
                                    sig.put("status", false);
                                }
                            }
                        }
                    }
                    esc.put("certificate", certInfo);
                    esc.put("certificates", arrCerts);

                    sig.put("certificate", certInfo);
                    sig.put("certificates", arrCerts);
                }
            } else if (atrOid.equals(sigTstampOID)) {
                // For the signature timestamp only the TSTInfo fields are filled. The certificate
                // and status fields come from the ESC branch.
                sig.put("type", TimestampType.SIGNATURE.toString());

                Asn1Type[] values = attrs[k].values.elements;

                ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken timeStampToken = new ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken(new int[]{1, 2, 840, 113549, 1, 7, 2}, values[0]);

                if (timeStampToken.contentType.equals(idSignedData)) {

                    SignedData sigData = (SignedData) ((ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken) timeStampToken.content).content;

                    byte[] innerTstInfo = sigData.encapContentInfo.eContent.value;
                    Asn1BerDecodeBuffer asn1BerDecodeBuffer = new Asn1BerDecodeBuffer(innerTstInfo);

                    TSTInfo tstInfo = new TSTInfo();
                    tstInfo.decode(asn1BerDecodeBuffer);

                    Date now = new Date();
                    sig.put("verifyTime", tstInfo.genTime.getTime().getTime().getTime());
                    sig.put("serialNumber", tstInfo.serialNumber.toString());
                    sig.put("time", now.getTime());
                    if (tstInfo.accuracy != null) {
                        sig.put("accuracy", (int) tstInfo.accuracy.seconds.value * 1000000 + " мкс");
                    } else {
                        sig.put("accuracy", "");
                    }

                    StringBuilder stringBuilder = new StringBuilder();
                    for (int j = 0; j < tstInfo.policy.value.length; j++) {
                        if (stringBuilder.length() != 0) {
                            stringBuilder.append(".");
                        }
                        stringBuilder.append(tstInfo.policy.value[j]);
                    }

                    sig.put("policyID", stringBuilder);
                }
            }
        }

        tstamps.put(0, esc);
        tstamps.put(1, sig);

        return tstamps;
    }

    /**
     * Reads the OCSP data. From the 2.24 attribute it takes the first BasicOCSPResponse; each
     * SingleResponse sets status from whether its certStatus choice is "good" and sets verifyTime
     * from thisUpdate, with the last response winning. respStatus compares thisUpdate with time. A
     * null time gives false. Without a nextUpdate, a thisUpdate later than time is allowed up to
     * just under 5 whole minutes; in every other case thisUpdate must be at or after time. If
     * there is no 2.24 attribute, respStatus stays true.
     */
    public JSONObject getOcspInfo(ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute[] attrs, String revocationRefs, String revocationValues, Asn1GeneralizedTime time) throws Exception {
        Asn1ObjectIdentifier revocationRefsOID = new Asn1ObjectIdentifier(new OID(revocationRefs).value);
        Asn1ObjectIdentifier revocationValuesOID = new Asn1ObjectIdentifier(new OID(revocationValues).value);

        JSONObject ocsp = new JSONObject();
        JSONArray arrCerts = null;
        JSONObject certInfo = null;
        boolean ver = true;

        for (int k = 0; k < attrs.length; k++) {
            Asn1ObjectIdentifier atrOid = attrs[k].type;
            if (atrOid.equals(revocationRefsOID)) {

                RevocationValues revocationValuesX = (RevocationValues) attrs[k].values.elements[0];
                BasicOCSPResponse basicOCSPResponse = revocationValuesX.ocspVals.elements[0];

                for (int j = 0; j < basicOCSPResponse.tbsResponseData.responses.elements.length; j++) {
                    SingleResponse sr = basicOCSPResponse.tbsResponseData.responses.elements[j];

                    if (sr.certStatus.getElemName() == "good") {
                        ocsp.put("status", true);
                    } else {
                        ocsp.put("status", false);
                    }

                    Asn1GeneralizedTime thisUpdate = sr.thisUpdate;
                    Asn1GeneralizedTime nextUpdate = sr.nextUpdate;

                    if (time == null) {
                        ver = false;
                    } else if (thisUpdate.getTime().getTime().compareTo(time.getTime().getTime()) > 0 && nextUpdate == null) {
                        // Допускается расхождение менее 5 минут
                        boolean inOffset = 5 > (int) ((thisUpdate.getTime().getTime().getTime() - time.getTime().getTime().getTime()) / (1000 * 60));
                        ver = inOffset;
                    } else {
                        ver = thisUpdate.getTime().getTime().compareTo(time.getTime().getTime()) >= 0;
                    }

                    ocsp.put("verifyTime", sr.thisUpdate.getTime().getTime().getTime());
                }

            } else if (atrOid.equals(revocationValuesOID)) {
                // Reads the 2.23 attribute as CertificateValues. certInfo ends up describing the
                // last certificate in it, and certificates is a one-element array holding "".
                CertificateValues certificateValues = (CertificateValues) attrs[k].values.elements[0];

                for (int m = 0; m < certificateValues.elements.length; m++) {
                    arrCerts = new JSONArray();
                    certInfo = new JSONObject();
                    Asn1BerEncodeBuffer asnBuf = new Asn1BerEncodeBuffer();

                    certificateValues.elements[m].encode(asnBuf);

                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(asnBuf.getInputStream());

                    certInfo = utils.convertX509CertificateToJSONObject(x509Certificate, "", "", "", mReactContext);

                    arrCerts.put("");
                }

                ocsp.put("certificate", certInfo);
                ocsp.put("certificates", arrCerts);
            }
        }

        if (ver) {
            ocsp.put("respStatus", true);
        } else {
            ocsp.put("respStatus", false);
        }
        Date now = new Date();
        ocsp.put("time", now.getTime());

        return ocsp;
    }

    /**
     * Bridged form of the detached check. It returns true or false, or the error text when the
     * file cannot be read or decoded.
     */
    @ReactMethod
    public void isDetachedSignMessage(String pathSign, String signEncoding, Callback callback) {
        try {
            callback.invoke(null, this.isDetachedSignMessage(pathSign, signEncoding));
        } catch (Exception ex) {
            callback.invoke(ex.toString(), null);
        }
    }

    /**
     * A message counts as detached exactly when its SignedData has no encapsulated content. The
     * content type is not checked before the cast.
     */
    private boolean isDetachedSignMessage(String pathSign, String signEncoding) throws Exception {
        byte[] fileBytes;

        fileBytes = utils.reading_signedFile(pathSign, signEncoding);

        Asn1BerDecodeBuffer mainBuf = new Asn1BerDecodeBuffer(fileBytes);

        ContentInfo ci = new ContentInfo();
        ci.decode(mainBuf);

        SignedData sgsd = (SignedData) ci.content;

        return sgsd.encapContentInfo.eContent == null;
    }

    /**
     * hashAlg may be an OID string, which MessageDigest.getInstance resolves through the installed
     * providers. For a ByteArrayInputStream, available() is the number of unread bytes, so the
     * loop reads all of the input. For example, 2500 bytes are read as 1024 + 1024 + 452.
     */
    private byte[] digest(byte[] inData, String hashAlg) throws Exception {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(inData);
        MessageDigest md = MessageDigest.getInstance(hashAlg);
        DigestInputStream dis = new DigestInputStream(inputStream, md);

        byte[] buffer = new byte[1024];
        while (dis.available() != 0) {
            dis.read(buffer, 0, buffer.length);
        }
        return md.digest();
    }

    /**
     * Checks one SignerInfo against one certificate by itself, without the CAdES library. Hash and
     * signature algorithms are chosen from the key algorithm. When signed attributes exist: every
     * SigningCertificateV2 entry must match this certificate, content-type must equal
     * eContentType, and message-digest must equal the digest of inData. The re-encoded attribute
     * set is then what gets verified; otherwise inData is verified directly. Any exception is
     * rethrown with only its text.
     */
    private boolean verifyOnCert(X509Certificate x509Certificate, SignerInfo signerInfo, byte[] inData, OID eContentTypeOID, boolean needToSortSignedAttributes) throws Exception {
        try {
            String hashAlg, signAlg;

            if (x509Certificate.getPublicKey().getAlgorithm().equals("GOST3410_2012_512")) {
                hashAlg = "1.2.643.7.1.1.2.3";
                signAlg = "GOST3411_2012_512withGOST3410_2012_512";
            } else if (x509Certificate.getPublicKey().getAlgorithm().equals("GOST3410_2012_256")) {
                hashAlg = "1.2.643.7.1.1.2.2";
                signAlg = "GOST3411_2012_256withGOST3410_2012_256";
            } else {
                hashAlg = "1.2.643.2.2.9";
                signAlg = "GOST3411withGOST3410EL";
            }

            byte[] verifySign = signerInfo.signature.value;

            byte[] contentToSign;
            boolean signOK;

            if (signerInfo.signedAttrs != null) {

                ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute atrsc;
                ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute[] attrs = signerInfo.signedAttrs.elements;

                Asn1ObjectIdentifier attrOid = new Asn1ObjectIdentifier(new OID(ALL_PKIX1Explicit88Values.id_aa_signingCertificateV2).value);
                ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute attributeSigningCertificateV2 = null;
                for (int k = 0; k < attrs.length; k++) {
                    if (attrs[k].type.equals(attrOid)) {
                        attributeSigningCertificateV2 = attrs[k];
                        break;
                    }
                }
                // Every listed ESSCertIDv2 is compared with this certificate. The certificate is
                // hashed with the algorithm named in that entry, and its own issuer and serial
                // number are encoded into an IssuerSerial and compared byte for byte with the
                // stored one.
                if (attributeSigningCertificateV2 != null) {
                    _SeqOfESSCertIDv2 certs = ((SigningCertificateV2) attributeSigningCertificateV2.values.elements[0]).certs;
                    for (int i = 0; i < certs.elements.length; i++) {
                        ESSCertIDv2 essCertIDv2 = certs.elements[i];

                        CertHash certHash = essCertIDv2.certHash;
                        AlgorithmIdentifier hashAlgorithm = essCertIDv2.hashAlgorithm;
                        IssuerSerial issuerSerial = essCertIDv2.issuerSerial;

                        Asn1BerEncodeBuffer asnBuf = new Asn1BerEncodeBuffer();
                        issuerSerial.encode(asnBuf);

                        OID oidHashALg = new OID(hashAlgorithm.algorithm.value);

                        byte[] value = digest(x509Certificate.getEncoded(), oidHashALg.toString());

                        CertHash computedHash = new CertHash(value);

                        ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Certificate certificate = new ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Certificate();
                        Asn1BerDecodeBuffer asnBufdecodeBuffer = new Asn1BerDecodeBuffer(x509Certificate.getEncoded());
                        certificate.decode(asnBufdecodeBuffer);

                        GeneralName[] generalNames = new GeneralName[1];
                        generalNames[0] = new GeneralName((byte) 5, certificate.tbsCertificate.issuer);

                        GeneralNames _generalNames = new GeneralNames(generalNames);
                        IssuerSerial computedIssuerSerial = new IssuerSerial(_generalNames, certificate.tbsCertificate.serialNumber);

                        Asn1BerEncodeBuffer asnBufComputedIssuerSerial = new Asn1BerEncodeBuffer();
                        computedIssuerSerial.encode(asnBufComputedIssuerSerial);

                        // Only a matching hash and a matching IssuerSerial continue the loop. The
                        // first entry that does not match returns false, which callers treat as
                        // "not this certificate".
                        if (Arrays.equals(computedHash.value, certHash.value)) {
                            if (Arrays.equals(asnBuf.getMsgCopy(), asnBufComputedIssuerSerial.getMsgCopy())) {
                                continue;
                            }
                        }
                        return false;
                    }
                }

                // Проверка атрибута ContentType.
                Asn1ObjectIdentifier oidContentType = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.3").value);

                ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute attrContentType = null;
                for (int k = 0; k < attrs.length; k++) {
                    atrsc = attrs[k];
                    if (atrsc.type.equals(oidContentType)) {
                        attrContentType = atrsc;
                        break;
                    }
                }

                // Unlike a certificate mismatch, a missing or wrong content-type throws, so
                // callers that loop over certificates do not simply move on to the next one.
                if (attrContentType == null) {
                    throw new Exception("content-type attribute isn't not presented.");
                }

                // Сравнение с eContentType.
                Asn1ObjectIdentifier eContentTypeOID1 = new Asn1ObjectIdentifier(eContentTypeOID.value);

                if (!eContentTypeOID1.equals(attrContentType.values.elements[0])) {
                    throw new Exception("content-type attribute OID is not equal to eContentType OID.");
                }

                // Проверка atribute message-digest.
                Asn1ObjectIdentifier oidMessageDigest = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.4").value);

                ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute attrMessageDigest = null;
                for (int k = 0; k < attrs.length; k++) {
                    atrsc = attrs[k];
                    if (atrsc.type.equals(oidMessageDigest)) {
                        attrMessageDigest = atrsc;
                        break;
                    }
                }

                if (attrMessageDigest == null) {
                    throw new Exception("message-digest attribute is not presented.");
                }

                byte[] attrMessageDigestValue = ((Asn1OctetString) attrMessageDigest.values.elements[0]).value;
                // The content is hashed with the algorithm chosen from this certificate's key. The
                // values are compared as hex strings, which matches a byte-for-byte comparison.
                byte[] messageDigestComputed = digest(inData, hashAlg);

                if (!Array.toHexString(messageDigestComputed).equals(Array.toHexString(attrMessageDigestValue))) {
                    throw new Exception("Verification of message-digest attribute failed.");
                }

                Asn1ObjectIdentifier oidSigningTime = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.9.5").value);

                ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute signingTimeAttr = null;
                for (int k = 0; k < attrs.length; k++) {
                    atrsc = attrs[k];
                    if (atrsc.type.equals(oidSigningTime)) {
                        signingTimeAttr = atrsc;
                        break;
                    }
                }

                if (signingTimeAttr != null) {
                    Asn1UTCTime asn1UTCTime = (Asn1UTCTime) ((ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Time) signingTimeAttr.values.elements[0]).getElement();
                }

                // Re-Encoding SignedAttributes.
                Asn1BerEncodeBuffer asnBufSignedAttributes = new Asn1BerEncodeBuffer();
                // The sort flag is written onto the decoded SignerInfo itself. After a failed
                // sorted attempt and the retry, the object is left with sorting turned off.
                signerInfo.signedAttrs.needSortSignedAttributes = needToSortSignedAttributes;
                signerInfo.signedAttrs.encode(asnBufSignedAttributes);

                contentToSign = asnBufSignedAttributes.getMsgCopy();
            } else {
                contentToSign = inData;
            }

            Signature signature = Signature.getInstance(signAlg, "JCSP");
            signature.initVerify(x509Certificate);
            signature.update(contentToSign);
            signOK = signature.verify(verifySign);

            // A failed check with sorted attributes is retried once with the attributes encoded in
            // their stored order. The retry passes false, so the recursion stops after one level.
            if (!signOK) {
                if (signerInfo.signedAttrs != null && needToSortSignedAttributes) {
                    signOK = this.verifyOnCert(x509Certificate, signerInfo, inData, eContentTypeOID, false);
                }
            }

            return signOK;
        } catch (Exception ex) {
            throw new Exception(ex.toString());
        }
    }

    /**
     * Builds a version-1 SignerInfo identified by issuer and serial number, with the content-type,
     * signingTime, messageDigest and SigningCertificateV2 signed attributes. It signs the DER of
     * those attributes with signAlg and, when isTSP is set, adds a timestamp over the signature
     * value as an unsigned attribute. hashAlg is used both as the OID for the identifiers and as
     * the MessageDigest name.
     */
    private SignerInfo generationSignerInfo(Certificate x509Certificate,
                                            PrivateKey privateKey,
                                            byte[] inData,
                                            String hashAlg,
                                            String signAlg,
                                            boolean isTSP,
                                            boolean esc,
                                            TimeStampService timeStampService
    ) throws Exception {
        try {
            SignerInfo si = new SignerInfo();
            si.version = new CMSVersion(1);

            si.sid = new SignerIdentifier();

            // Подпись с помощью IssuerAndSerialNumber

            // Чтение Issuer
            byte[] encoded = ((X509Certificate) x509Certificate).getIssuerX500Principal().getEncoded();
            Asn1BerDecodeBuffer asnBuf = new Asn1BerDecodeBuffer(encoded);
            Name name = new Name();
            name.decode(asnBuf);
            // Чтение серийного номера
            CertificateSerialNumber serialNumber = new CertificateSerialNumber(((X509Certificate) x509Certificate).getSerialNumber());

            // Issuer and Serial Number
            si.sid.set_issuerAndSerialNumber(new IssuerAndSerialNumber(name, serialNumber));

            // Both algorithm identifiers carry an explicit ASN.1 NULL as their parameters.
            si.digestAlgorithm = new DigestAlgorithmIdentifier(new OID(hashAlg).value);
            si.digestAlgorithm.parameters = new Asn1Null();

            String keyAlgorithmOid = AlgorithmUtility.keyAlgToKeyAlgorithmOid(privateKey.getAlgorithm());
            si.signatureAlgorithm = new SignatureAlgorithmIdentifier(new OID(keyAlgorithmOid).value);
            si.signatureAlgorithm.parameters = new Asn1Null();

            int numSignedAttributes = esc ? 5 : 4;
            si.signedAttrs = new SignedAttributes(numSignedAttributes);

            // Content type (1.2.840.113549.1.9.3).
            si.signedAttrs.elements[0] = new ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute(new OID("1.2.840.113549.1.9.3").value, new Attribute_values(1));
            Asn1ObjectIdentifier oid = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.7.1").value);
            si.signedAttrs.elements[0].values.elements[0] = oid;

            // signingTime (1.2.840.113549.1.9.5).
            si.signedAttrs.elements[1] = new ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute(new OID("1.2.840.113549.1.9.5").value, new Attribute_values(1));
            ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Time st = new ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Time();
            // The signing time is the current local time, stored as UTCTime.
            Asn1UTCTime accStart1 = new Asn1UTCTime();
            Calendar calendar = Calendar.getInstance();
            accStart1.setTime(calendar);
            st.set_utcTime(accStart1);
            si.signedAttrs.elements[1].values.elements[0] = st.getElement();

            // messageDigest (1.2.840.113549.1.9.4).
            si.signedAttrs.elements[2] = new ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute(new OID("1.2.840.113549.1.9.4").value, new Attribute_values(1));
            byte[] messageDigest = digest(inData, hashAlg);
            Asn1OctetString messageDigestOcSt = new Asn1OctetString(messageDigest);
            si.signedAttrs.elements[2].values.elements[0] = messageDigestOcSt;

            // Атрибут SigningCertificateV2 (1.2.840.113549.1.9.16.2.47).
            si.signedAttrs.elements[3] = new ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute(new OID(ALL_PKIX1Explicit88Values.id_aa_signingCertificateV2).value, new Attribute_values(1));

            DigestAlgorithmIdentifier digestAlgorithmIdentifier = new DigestAlgorithmIdentifier(new OID(hashAlg).value);
            CertHash certHash;

            // The certificate hash uses the same hashAlg as the content digest, and that algorithm
            // is recorded in the ESSCertIDv2. This is what verifyOnCert recomputes.
            certHash = new CertHash(digest(x509Certificate.getEncoded(), hashAlg));

            GeneralName generalName = new GeneralName();
            generalName.set_directoryName(name);

            GeneralNames generalNames = new GeneralNames();
            generalNames.elements = new GeneralName[1];
            generalNames.elements[0] = generalName;

            IssuerSerial issuerSerial = new IssuerSerial(generalNames, serialNumber);

            ESSCertIDv2 essCertIDv2 = new ESSCertIDv2(digestAlgorithmIdentifier, certHash, issuerSerial);

            _SeqOfESSCertIDv2 seqOfESSCertIDv2 = new _SeqOfESSCertIDv2(1);
            seqOfESSCertIDv2.elements = new ESSCertIDv2[1];
            seqOfESSCertIDv2.elements[0] = essCertIDv2;

            SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(seqOfESSCertIDv2);
            si.signedAttrs.elements[3].values.elements[0] = signingCertificateV2;

            // Re-Encoding SignedAttributes.
            Asn1BerEncodeBuffer buf = new Asn1BerEncodeBuffer();

            // The signature covers the encoding of the signed attributes, not inData itself.
            // inData is bound to the signature through the messageDigest attribute.
            si.signedAttrs.encode(buf);
            byte[] contentToSign = buf.getMsgCopy();

            // Generate a signature.
            Signature signature = Signature.getInstance(signAlg);
            signature.initSign(privateKey);
            signature.update(contentToSign);
            byte[] signValue = signature.sign();

            if (isTSP) {
                si.unsignedAttrs = new UnsignedAttributes(1);

                // The TSP is asked to timestamp the signature value. The encoded token is stored
                // as an open type under the same 2.14 OID that getSignInfo checks.
                TimeStampToken timeStampToken = timeStampService.getTimeStampTokenByte(signValue);
                byte[] token = timeStampToken.getEncoded();
                OID oidSigningTimeStamp = new OID("1.2.840.113549.1.9.16.2.14");
                si.unsignedAttrs.elements[0] = new ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute(oidSigningTimeStamp.value, new Attribute_values(1));
                si.unsignedAttrs.elements[0].values.elements[0] = new Asn1OpenType(token);
            }

            si.signature = new SignatureValue(signValue);
            return si;
        } catch (Exception ex) {
            throw new Exception(ex.toString());
        }
    }

    /**
     * Returns genTime when the current time is later than genTime minus the accuracy, and null
     * when genTime lies further in the future. For example, with an accuracy of 2 s, a genTime 1 s
     * ahead is still accepted. When the content type check fails, an empty Asn1GeneralizedTime is
     * returned.
     */
    private Asn1GeneralizedTime verifyTspSignature(ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute attribute) throws Exception {
        Asn1Type[] values = attribute.values.elements;
        ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken timeStampToken;
        boolean tstESCStatus = false;

        timeStampToken = new ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken(new int[]{1, 2, 840, 113549, 1, 7, 2}, values[0]);

        Asn1ObjectIdentifier idSignedData = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.7.2").value);
        Asn1GeneralizedTime genTime = new Asn1GeneralizedTime();

        if (timeStampToken.contentType.equals(idSignedData)) {
            SignedData sigData = (SignedData) ((ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken) timeStampToken.content).content;

            byte[] innerTstInfo = sigData.encapContentInfo.eContent.value;
            Asn1BerDecodeBuffer asn1BerDecodeBuffer = new Asn1BerDecodeBuffer(innerTstInfo);

            TSTInfo tstInfo = new TSTInfo();
            tstInfo.decode(asn1BerDecodeBuffer);

            int accuracyMs = 0;
            if (tstInfo.accuracy != null) {
                accuracyMs = (int) tstInfo.accuracy.seconds.value * 1000;
            }

            Date dat = new Date();
            if (dat.getTime() > (tstInfo.genTime.getTime().getTime().getTime() - accuracyMs)) {
                tstESCStatus = true;
            }

            if (tstESCStatus) {
                genTime = tstInfo.genTime;
            } else {
                genTime = null;
            }
        }

        return genTime;
    }

    /**
     * Returns true when the token is not signedData. Otherwise it returns true only if genTime is
     * not ahead beyond the accuracy, certificates are embedded, and the first certificate that
     * verifies a signer is unexpired now and builds a chain. A verification exception, no
     * verifying certificate, a future genTime or no embedded certificates all give false. The
     * break leaves only the certificate loop, so with several signers the last signer decides.
     */
    private Boolean verifyTspEsc(ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute attribute) throws Exception {
        Asn1Type[] values = attribute.values.elements;
        boolean tstESCStatus = false;

        ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken timeStampToken = new ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken(new int[]{1, 2, 840, 113549, 1, 7, 2}, values[0]);

        Asn1ObjectIdentifier idSignedData = new Asn1ObjectIdentifier(new OID("1.2.840.113549.1.7.2").value);

        if (timeStampToken.contentType.equals(idSignedData)) {
            SignedData sgsd = (SignedData) ((ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken) timeStampToken.content).content;

            OID eContentTypeOIDTST = new OID(sgsd.encapContentInfo.eContentType.value);

            byte[] inDataTST = sgsd.encapContentInfo.eContent.value;

            Asn1BerDecodeBuffer asn1BerDecodeBuffer = new Asn1BerDecodeBuffer(inDataTST);

            TSTInfo tstInfo = new TSTInfo();
            tstInfo.decode(asn1BerDecodeBuffer);

            int accuracyMs = 0;

            if (tstInfo.accuracy != null) {
                accuracyMs = (int) tstInfo.accuracy.seconds.value * 1000;
            }
            Date dt = new Date();
            if (dt.getTime() > (tstInfo.genTime.getTime().getTime().getTime() - accuracyMs)) {
                if (sgsd.certificates != null) {

                    tstESCStatus = true;

                    for (int j = 0; j < sgsd.signerInfos.elements.length; j++) {
                        for (int m = 0; m < sgsd.certificates.elements.length; m++) {
                            Asn1BerEncodeBuffer asnBuf = new Asn1BerEncodeBuffer();
                            sgsd.certificates.elements[m].encode(asnBuf);

                            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                            X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(asnBuf.getInputStream());

                            try {

                                boolean verified = this.verifyOnCert(x509Certificate,
                                        sgsd.signerInfos.elements[j],
                                        inDataTST,
                                        eContentTypeOIDTST,
                                        true
                                );

                                if (verified) {
                                    long time = System.currentTimeMillis();
                                    long afterTime = x509Certificate.getNotAfter().getTime();
                                    boolean notAfter = time > afterTime;

                                    HashMap<String, Boolean> result = Utils.buildChain(x509Certificate, mReactContext);

                                    if (result.get("chainBuilding") && !notAfter) {
                                        tstESCStatus = true;
                                        break;
                                    } else {
                                        tstESCStatus = false;
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                tstESCStatus = false;
                                break;
                            }

                            // Reaching the last certificate without a match gives false. A
                            // certificate that verifies breaks out of the loop before this line.
                            if (m == sgsd.certificates.elements.length - 1) {
                                tstESCStatus = false;
                            }

                        }
                    }
                }
            }
        } else {
            tstESCStatus = true;
        }

        return tstESCStatus;
    }

    /**
     * Checks the responses of the first BasicOCSPResponse against time. Any response whose status
     * is not "good" gives false immediately. Each good response sets the result with the same
     * 5-minute rule as getOcspInfo, and the last one wins. An empty response list gives true.
     */
    private Boolean verifyCertStatus(ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute attribute, Asn1GeneralizedTime time) throws Exception {
        Asn1Type[] values = attribute.values.elements;
        boolean statusCert = false;

        RevocationValues revocationValuesX = (RevocationValues) values[0];
        BasicOCSPResponse basicOCSPResponse = revocationValuesX.ocspVals.elements[0];

        statusCert = true;
        for (int j = 0; j < basicOCSPResponse.tbsResponseData.responses.elements.length; j++) {
            SingleResponse sr = basicOCSPResponse.tbsResponseData.responses.elements[j];

            if (sr.certStatus.getElemName() == "good") {

                Asn1GeneralizedTime thisUpdate = sr.thisUpdate;
                Asn1GeneralizedTime nextUpdate = sr.nextUpdate;

                boolean ver;

                if (thisUpdate.getTime().getTime().compareTo(time.getTime().getTime()) > 0 && nextUpdate == null) {
                    // Допускается расхождение менее 5 минут
                    boolean inOffset = 5 > (int) ((thisUpdate.getTime().getTime().getTime() - time.getTime().getTime().getTime()) / (1000 * 60));
                    ver = inOffset;
                } else {
                    ver = thisUpdate.getTime().getTime().compareTo(time.getTime().getTime()) >= 0;
                }

                statusCert = ver;

            } else {
                statusCert = false;
                break;
            }
        }

        return statusCert;
    }

    /**
     * Accepts when the first certificate of the CertificateValues is unexpired now and builds a
     * chain. An empty list also counts as accepted. Any exception during the check gives false.
     */
    private Boolean verifyOcspCert(ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute attribute) throws Exception {
        Asn1Type[] values = attribute.values.elements;
        boolean statusCert = false;

        CertificateValues certificateValues = (CertificateValues) values[0];

        if (certificateValues.elements.length > 0) {
            Asn1BerEncodeBuffer asnBuf = new Asn1BerEncodeBuffer();
            certificateValues.elements[0].encode(asnBuf);

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(asnBuf.getInputStream());

            try {
                long time = System.currentTimeMillis();
                long afterTime = x509Certificate.getNotAfter().getTime();
                boolean notAfterDate = time > afterTime;

                HashMap<String, Boolean> result = Utils.buildChain(x509Certificate, mReactContext);

                if (result.get("chainBuilding") && !notAfterDate) {
                    statusCert = true;
                } else {
                    statusCert = false;
                }
            } catch (Exception e) {
                statusCert = false;
            }
        } else {
            statusCert = true;
        }

        return statusCert;
    }

    /**
     * Set params for proxy connect
     *
     * @param proxyURL Contained all params for proxy connect: [protocol, host,
     *                 port]
     * @param login    login for connect to proxy if server need authentication
     *                 else null
     * @param password password for connect to proxy if server need
     *                 authentication else null
     */
    @ReactMethod
    public void setProxy(String proxyURL, String login, String password, Callback callback) {
        // URL.getPort returns -1 when the URL has no explicit port, so proxyPort is then the text
        // "-1". It is passed on unchanged. A parse failure reports the exception message with
        // false as the second argument.
        try {
            URL proxyUrl = new URL(proxyURL);
            String proxyHost = proxyUrl.getHost();
            String proxyPort = String.valueOf(proxyUrl.getPort());

            if ((proxyHost == null || proxyPort == null) && login == null && password == null) {
                callback.invoke("Error", false);
            } else {
                ProxySettings.setProxySettings(proxyUrl.getProtocol(), proxyHost, proxyPort, login, password);
                callback.invoke(null, true);
            }
        } catch (Exception e) {
            callback.invoke(e.getMessage(), false);
        }
    }

    /**
     * An empty proxyServerUrl leaves the proxy settings unchanged. Otherwise the condition comes
     * down to the host and port text both being non-empty, and login and password are passed
     * through as they are. A URL with no port still enables the proxy, with port "-1".
     */
    private void enableProxy(ReadableMap settings) throws MalformedURLException {
        String proxyURL = settings.getString("proxyServerUrl");

        if (proxyURL.equals("")) {
            return;
        }

        URL proxyUrl = new URL(proxyURL);
        String protocol = proxyUrl.getProtocol();
        String proxyHost = proxyUrl.getHost();
        String proxyPort = String.valueOf(proxyUrl.getPort());

        String login = settings.getString("login");
        String password = settings.getString("password");

        if ((!proxyHost.equals("") && !proxyPort.equals(""))
                || (!proxyHost.equals("") && !proxyPort.equals("")
                && !login.equals("") && !password.equals(""))) {
            ProxySettings.setProxySettings(protocol, proxyHost, proxyPort, login, password);
        }
    }

    /**
     * The JavaScript side finds this module under the name returned here.
     */
    @Override
    public String getName() {
        return "Sign";
    }
}
