/*
 * Creates an empty signed document holding a ds:Signature whose single reference has no URI.
 * Signing and verification both read the referenced bytes through an AnonymousResolver over the
 * same array. The signed document is serialized, parsed again and checked with the public key, and
 * the test passes only if the signature value verifies.
 */
package xades;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Signs data given as bytes through a ds:Reference without a URI, then verifies it again. */
public class AnonymousResolverExample {
    @Test
    public void signAndVerify() throws Exception {
        // Init.init registers Apache Santuario's algorithms and default resolvers, which
        // XMLSignature needs before it can be built.
        Init.init();
        byte[] data = "<order id=\"1\">10 items</order>".getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair keys = g.generateKeyPair();

        // Sign: the reference has no URI, so its data comes from the resolver.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("signed"));
        XMLSignature sig = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256);
        doc.getDocumentElement().appendChild(sig.getElement());
        // With a null URI and null transforms, the SHA-256 digest is taken over the resolver's
        // bytes exactly as they are.
        sig.addDocument(null, null, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
        sig.addResourceResolver(new AnonymousResolver(data));
        sig.sign(keys.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLUtils.outputDOM(doc, out);
        System.out.println(out.toString("UTF-8"));

        // Verify: parse the signed document again and give it a resolver over the same data.
        Document read = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
        Element e = (Element) read.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
        XMLSignature check = new XMLSignature(e, "");
        check.addResourceResolver(new AnonymousResolver(data));
        boolean valid = check.checkSignatureValue(keys.getPublic());
        System.out.println("signature valid: " + valid);
        assertTrue(valid);
    }
}
