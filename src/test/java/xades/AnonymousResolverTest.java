/*
 * Signs and checks XML signatures whose only Reference has no URI, with AnonymousResolver
 * supplying the referenced bytes from an array, a file path or a stream. One 256-bit EC key pair
 * made at class setup serves every test. verify rebuilds an XMLSignature from a signed element and
 * attaches the resolver it is given.
 */
package xades;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AnonymousResolverTest {
    static final byte[] DATA = "<doc>signed data</doc>".getBytes(StandardCharsets.UTF_8);
    static KeyPair keys;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void init() throws Exception {
        // Init.init must run before any XMLSignature is built, because it registers the library's
        // algorithms and resolvers.
        Init.init();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        keys = g.generateKeyPair();
    }

    static Document newDoc() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    static boolean verify(Element e, AnonymousResolver r) throws Exception {
        XMLSignature sig = new XMLSignature(e, "");
        sig.addResourceResolver(r);
        return sig.checkSignatureValue(keys.getPublic());
    }

    @Test
    public void signsAndVerifiesDataFromBytesFileAndStream() throws Exception {
        Document doc = newDoc();
        doc.appendChild(doc.createElement("root"));
        XMLSignature sig = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256);
        doc.getDocumentElement().appendChild(sig.getElement());
        // A null URI gives a Reference without a URI attribute, so only a resolver that claims
        // such references can supply its data.
        sig.addDocument(null, null, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
        sig.addResourceResolver(new AnonymousResolver(DATA));
        sig.sign(keys.getPrivate());
        Element e = sig.getElement();
        // The signed Reference must carry no URI attribute at all.
        assertFalse(((Element) e.getElementsByTagNameNS(Constants.SignatureSpecNS, "Reference").item(0))
                .hasAttribute("URI"));

        File f = tmp.newFile("data.xml");
        Files.write(f.toPath(), DATA);
        assertTrue(verify(e, new AnonymousResolver(DATA)));
        assertTrue(verify(e, new AnonymousResolver(f.getPath())));
        assertTrue(verify(e, new AnonymousResolver(new ByteArrayInputStream(DATA))));
        // Different bytes give a different digest, so checking fails instead of throwing.
        assertFalse(verify(e, new AnonymousResolver("<doc>other data</doc>".getBytes(StandardCharsets.UTF_8))));
    }

    @Test(expected = ResourceResolverException.class)
    public void missingFileIsResolverError() throws Exception {
        // Resolving through a path to a file that does not exist throws ResourceResolverException.
        new AnonymousResolver(new File(tmp.getRoot(), "missing.xml").getPath()).engineResolve(null, "");
    }

    @Test
    public void claimsOnlyReferencesWithoutUri() throws Exception {
        Attr uri = newDoc().createAttribute("URI");
        uri.setValue("#data");
        AnonymousResolver r = new AnonymousResolver(DATA);
        // A null attribute, as for a Reference without a URI, is claimed; an attribute that has a
        // value is refused.
        assertTrue(r.engineCanResolve(null, ""));
        assertFalse(r.engineCanResolve(uri, ""));
    }
}
