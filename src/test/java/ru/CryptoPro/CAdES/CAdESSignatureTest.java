package ru.CryptoPro.CAdES;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import ca.CaServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.util.CollectionStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CAdESSignatureTest {
    private static final byte[] DATA = "content".getBytes();
    private static CaServer ca;

    @BeforeClass
    public static void startCa() throws Exception {
        ca = CaServer.start();
    }

    @AfterClass
    public static void stopCa() {
        ca.close();
    }

    private static byte[] sign(KeyStore.PrivateKeyEntry entry, int type, boolean detached) throws Exception {
        List<X509Certificate> chain = new ArrayList<>();
        List<X509CertificateHolder> holders = new ArrayList<>();
        for (Certificate c : entry.getCertificateChain()) {
            chain.add((X509Certificate) c);
            holders.add(new X509CertificateHolder(c.getEncoded()));
        }
        CAdESSignature signature = new CAdESSignature(detached);
        signature.addSigner("JCSP", "1.2.643.7.1.1.2.2", "1.2.643.7.1.1.1.1", entry.getPrivateKey(), chain, type,
                ca.tspUrl(), false, new AttributeTable(new Hashtable<>()), null, new HashSet<>());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signature.open(out);
        signature.update(DATA);
        signature.setCertificateStore(new CollectionStore<>(holders));
        signature.close();
        return out.toByteArray();
    }

    private static void verify(byte[] signature, byte[] data, Certificate trusted) throws Exception {
        new CAdESSignature(signature, data, null).getCAdESSignerInfo(0)
                .verify(Collections.singleton((X509Certificate) trusted), null, null, true);
    }

    @Test
    public void besSignaturesVerifyAndChangesAreRefused() throws Exception {
        KeyStore.PrivateKeyEntry signer = ca.issue("Signer", true);
        Certificate cert = signer.getCertificate();
        byte[] attached = sign(signer, CAdESType.CAdES_BES, false);
        byte[] detached = sign(signer, CAdESType.CAdES_BES, true);
        verify(attached, null, cert);
        verify(detached, DATA, cert);
        verify(detached, DATA, ca.getRootCertificate());
        CAdESSigner read = new CAdESSignature(new ByteArrayInputStream(detached), null, null).getCAdESSignerInfo(0);
        assertEquals(cert, read.getSignerCertificate());
        assertEquals(CAdESType.CAdES_BES, read.getSignatureType());

        assertThrows(Exception.class, () -> verify(detached, "changed".getBytes(), cert));
        byte[] broken = new CMSSignedData(attached).getEncoded("DER");
        broken[broken.length - 1] ^= 1;
        assertThrows(Exception.class, () -> verify(broken, null, cert));
        Certificate other = ca.issue("Other", true).getCertificate();
        assertThrows(Exception.class, () -> verify(attached, null, other));
        assertThrows(IllegalArgumentException.class, () -> sign(signer, 0, false));
    }

    @Test
    public void timeStampedAndLongSignaturesCarryTheirEvidence() throws Exception {
        KeyStore.PrivateKeyEntry signer = ca.issue("Long", true);
        Certificate cert = signer.getCertificate();
        byte[] t = sign(signer, CAdESType.CAdES_T, false);
        CAdESSigner tSigner = new CAdESSignature(t, null, null).getCAdESSignerInfo(0);
        assertEquals(CAdESType.CAdES_T, tSigner.getSignatureType());
        verify(t, null, cert);

        byte[] xLong = sign(signer, CAdESType.CAdES_X_Long_Type_1, true);
        CAdESSigner xSigner = new CAdESSignature(xLong, DATA, null).getCAdESSignerInfo(0);
        assertEquals(CAdESType.CAdES_X_Long_Type_1, xSigner.getSignatureType());
        AttributeTable unsigned = xSigner.getSignerInfo().getUnsignedAttributes();
        for (int arc : new int[]{14, 21, 22, 23, 24, 25}) {
            assertNotNull(unsigned.get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2." + arc)));
        }
        verify(xLong, DATA, cert);

        // a signature time-stamp over another signature value is refused
        AttributeTable otherTs = new AttributeTable(unsigned.get(CAdESSignature.SIGNATURE_TS));
        SignerInformation swapped = SignerInformation.replaceUnsignedAttributes(tSigner.getSignerInfo(), otherTs);
        byte[] forged = CMSSignedData.replaceSigners(new CMSSignedData(t), new SignerInformationStore(swapped)).getEncoded();
        assertThrows(TSPException.class, () -> verify(forged, null, cert));

        ca.revoke((X509Certificate) cert);
        assertThrows(OCSPException.class, () -> sign(signer, CAdESType.CAdES_X_Long_Type_1, false));
    }
}
