/*
 * Supplies the data to sign for an XML signature reference that has no URI attribute, taken from a
 * byte array, a file name or an input stream given to one of the constructors. The resolver claims
 * a reference only when its URI attribute is absent, then wraps its single source as XML input
 * with comments excluded.
 */
package xades;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;

/**
 * Wrapper for a simple Resolver to XML data referenced without a URI attribute
 * 
 */
public class AnonymousResolver extends ResourceResolverSpi {

	/**
	 * Data to sign
	 */
	private InputStream inputStream = null;
	private byte[] bytes = null;
	private String fileName = null;
	
	public AnonymousResolver(InputStream inputStream) {
		this.inputStream = inputStream;
	}
	
	public AnonymousResolver(String fileName) {
		this.fileName = fileName;
	}
	
	public AnonymousResolver(byte[] bytes) {
		this.bytes = bytes;
	}
	
    public XMLSignatureInput engineResolve(Attr uri, String BaseURI) throws ResourceResolverException {
    	XMLSignatureInput result = null;
    	// Each constructor sets only one source, so this order of checks just picks whichever
    	// source was given.
    	if (bytes != null )
    		result = new XMLSignatureInput(bytes);
    	else if (fileName != null) {
    		try {
    			// The file is opened anew on every resolve; a missing file is rethrown as a
    			// ResourceResolverException carrying the reference and base URI.
    			FileInputStream fin = new FileInputStream(fileName);
				result = new XMLSignatureInput(fin);
			} catch (FileNotFoundException e) {
				throw new ResourceResolverException(e.getMessage(), uri, BaseURI);
			}
    	}
    	else if (inputStream != null)
    		result = new XMLSignatureInput(inputStream);
    	
    	// The result is still null when the chosen constructor was passed null, and then it is
    	// returned as null.
    	if (result != null) {
	        result.setExcludeComments(true);
	        result.setMIMEType("text/xml");
    	}
        return result;

    }

    public boolean engineCanResolve(Attr uri, String BaseURI) {
        // Only references with no URI attribute are claimed.
        return uri == null;
    }

	public boolean engineIsThreadSafe() {
		return true;
	}
}
