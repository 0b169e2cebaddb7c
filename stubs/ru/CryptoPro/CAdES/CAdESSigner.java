/*
 * Stand-in for the CryptoPro CAdES signer class (not served by any registry): one SignerInfo of a
 * signature opened by CAdESSignature, with the members com.tallaro.Sign calls, on BouncyCastle.
 */
package ru.CryptoPro.CAdES;

import static ru.CryptoPro.CAdES.CAdESSignature.*;

import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

public class CAdESSigner {
    private final CMSSignedData signedData;
    private final SignerInformation info;

    CAdESSigner(CMSSignedData signedData, SignerInformation info) {
        this.signedData = signedData;
        this.info = info;
    }

    public SignerInformation getSignerInfo() {
        return info;
    }

    /** The signer's certificate from the message, or null when the message lacks it. */
    public X509Certificate getSignerCertificate() throws Exception {
        X509CertificateHolder holder = signerHolder();
        return holder == null ? null : toX509(holder);
    }

    /** Every certificate the message carries. */
    public Collection<X509Certificate> getSignatureCertificates() throws Exception {
        List<X509Certificate> list = new ArrayList<>();
        for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
            list.add(toX509(holder));
        }
        return list;
    }

    /** CAdES-X Long Type 1 when a CAdES-C time-stamp is present, CAdES-T with a signature time-stamp, else CAdES-BES. */
    public Integer getSignatureType() {
        if (unsigned(ESC_TS) != null) {
            return CAdESType.CAdES_X_Long_Type_1;
        }
        return unsigned(SIGNATURE_TS) != null ? CAdESType.CAdES_T : CAdESType.CAdES_BES;
    }

    /**
     * Throws unless the signature value and message digest match the content, and the signer
     * certificate is one of {@code certificates} or issued by one of them. With {@code checkEvidence}
     * also the time-stamps (token signature and imprint) and the OCSP responses the signature carries
     * are checked. {@code crls} and {@code date} are not used by this stand-in.
     */
    public void verify(Set<X509Certificate> certificates, Set<X509CRL> crls, Date date, boolean checkEvidence) throws Exception {
        X509CertificateHolder certificate = signerHolder();
        if (certificate == null) {
            throw new CMSException("The signer certificate is not in the signature");
        }
        if (signedData.getSignedContent() == null) {
            throw new CMSException("The content of the detached signature is not given");
        }
        if (!info.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(certificate))) {
            throw new CMSException("The signature value is invalid");
        }
        boolean trusted = false;
        for (X509CertificateHolder holder : holders(certificates)) {
            trusted |= holder.equals(certificate) || issuedBy(certificate, holder);
        }
        if (!trusted) {
            throw new CertificateException("The signer certificate is not among the given certificates or issued by one of them");
        }
        if (!checkEvidence) {
            return;
        }
        Attribute signatureTs = unsigned(SIGNATURE_TS);
        if (signatureTs != null) {
            checkTimeStamp(signatureTs, info.getSignature());
        }
        Attribute revocationValues = unsigned(REVOCATION_VALUES);
        if (revocationValues != null) {
            List<X509CertificateHolder> pool = new ArrayList<>(signedData.getCertificates().getMatches(null));
            Attribute certValues = unsigned(CERT_VALUES);
            if (certValues != null) {
                for (ASN1Encodable value : ASN1Sequence.getInstance(value(certValues))) {
                    pool.add(new X509CertificateHolder(Certificate.getInstance(value)));
                }
            }
            X509CertificateHolder issuer = null;
            for (X509CertificateHolder holder : pool) {
                issuer = issuedBy(certificate, holder) ? holder : issuer;
            }
            for (BasicOCSPResponse response : RevocationValues.getInstance(value(revocationValues)).getOcspVals()) {
                checkOcsp(new BasicOCSPResp(response), certificate, issuer);
            }
        }
        Attribute escTs = unsigned(ESC_TS);
        if (escTs != null) {
            checkTimeStamp(escTs, escData(info.getSignature(), signatureTs, unsigned(CERT_REFS), unsigned(REVOCATION_REFS)));
        }
    }

    private X509CertificateHolder signerHolder() {
        Iterator<X509CertificateHolder> it = signedData.getCertificates().getMatches(info.getSID()).iterator();
        return it.hasNext() ? it.next() : null;
    }

    private Attribute unsigned(ASN1ObjectIdentifier type) {
        AttributeTable table = info.getUnsignedAttributes();
        return table == null ? null : table.get(type);
    }

    private static ASN1Encodable value(Attribute attribute) {
        return attribute.getAttrValues().getObjectAt(0);
    }

    /** Throws unless the token verifies with the TSA certificate it carries and its imprint is the digest of {@code data}. */
    private static void checkTimeStamp(Attribute attribute, byte[] data) throws Exception {
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(value(attribute)));
        Iterator<X509CertificateHolder> tsa = token.getCertificates().getMatches(token.getSID()).iterator();
        if (!tsa.hasNext()) {
            throw new TSPException("The time-stamp carries no TSA certificate");
        }
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(tsa.next()));
        TimeStampTokenInfo tstInfo = token.getTimeStampInfo();
        if (!Arrays.equals(tstInfo.getMessageImprintDigest(), digest(tstInfo.getHashAlgorithm(), data))) {
            throw new TSPException("The time-stamp does not cover the signature");
        }
    }
}
