package ru.CryptoPro.JCP.ASN;

import static org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.*;
import static org.junit.Assert.*;

import com.objsys.asn1j.runtime.*;
import java.math.BigInteger;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.*;
import org.junit.Test;
import ru.CryptoPro.JCP.ASN.CertificateExtensions.*;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.*;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.*;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Certificate;
import ru.CryptoPro.JCP.ASN.PKIXTSP.TimeStampToken;

public class CmsDecodeTest {

    private static byte[] encode(Asn1Type t) throws Exception {
        Asn1BerEncodeBuffer b = new Asn1BerEncodeBuffer();
        t.encode(b);
        return b.getMsgCopy();
    }

    @Test
    public void decodesTypedAndEncodesBack() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST3410-2012", "BC");
        g.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        KeyPair keys = g.generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("GOST3411-2012-256WITHECGOST3410-2012-256").build(keys.getPrivate());
        X500Name dn = new X500Name("CN=T");
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(dn, BigInteger.TEN, new Date(), new Date(), dn, keys.getPublic())
                .build(signer);
        ASN1Encodable scv2 = new DERSequence(new DERSequence(
                new org.bouncycastle.asn1.ess.ESSCertIDv2(new byte[32], new org.bouncycastle.asn1.x509.IssuerSerial(dn, BigInteger.TEN))));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new org.bouncycastle.asn1.cms.AttributeTable(
                new org.bouncycastle.asn1.cms.Attribute(id_aa_signingCertificateV2, new DERSet(scv2)))))
                .build(signer, cert));
        gen.addCertificate(cert);
        CMSTypedData data = new CMSProcessableByteArray("data".getBytes());
        CMSSignedData cms = gen.generate(data, true);
        byte[] der = cms.getEncoded(ASN1Encoding.DER);

        ContentInfo ci = new ContentInfo();
        ci.decode(new Asn1BerDecodeBuffer(der));
        assertArrayEquals(der, encode(ci));
        SignedData sd = (SignedData) ci.content;
        assertArrayEquals((byte[]) data.getContent(), sd.encapContentInfo.eContent.value);
        assertArrayEquals(cert.getEncoded(), encode(sd.certificates.elements[0]));
        SignerInfo si = sd.signerInfos.elements[0];
        String p = "1.2.840.113549.1.9.";
        Map<String, Asn1Type> v = new HashMap<>();
        for (Attribute a : si.signedAttrs.elements) {
            v.put(a.type.toString(), a.values.elements[0]);
        }
        assertTrue(v.get(p + "3") instanceof Asn1ObjectIdentifier);
        assertTrue(v.get(p + "4") instanceof Asn1OctetString);
        assertTrue(((Time) v.get(p + "5")).getElement() instanceof Asn1UTCTime);
        assertTrue(v.get(p + "52") instanceof Asn1OpenType);

        byte[] signed = cms.getSignerInfos().iterator().next().getEncodedSignedAttributes();
        assertArrayEquals(signed, encode(si.signedAttrs));
        Collections.reverse(Arrays.asList(si.signedAttrs.elements));
        si.signedAttrs.needSortSignedAttributes = false;
        assertFalse(Arrays.equals(signed, encode(si.signedAttrs)));
        si.signedAttrs.needSortSignedAttributes = true;
        assertArrayEquals(signed, encode(si.signedAttrs));

        Certificate c = new Certificate();
        c.decode(new Asn1BerDecodeBuffer(cert.getEncoded()));
        IssuerSerial built = new IssuerSerial(new GeneralNames(new GeneralName[] {new GeneralName((byte) 5, c.tbsCertificate.issuer)}),
                c.tbsCertificate.serialNumber);
        assertArrayEquals(encode(((SigningCertificateV2) v.get(p + "16.2.47")).certs.elements[0].issuerSerial), encode(built));

        Attribute tst = new Attribute();
        tst.decode(new Asn1BerDecodeBuffer(new DERSequence(new ASN1Encodable[] {
                id_aa_signatureTimeStampToken, new DERSet(gen.generate(data, false).toASN1Structure())}).getEncoded()));
        assertNull(((SignedData) ((TimeStampToken) tst.values.elements[0]).content).encapContentInfo.eContent);
    }
}
