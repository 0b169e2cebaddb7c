package com.tallaro.IKeyStore;

import com.tallaro.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** The certificate stores: MY holds the user's keys (HDIMAGE of JCSP), ROOT and CA are folders of certificates. */
public enum KeyStoreImpl {
    MY(null),
    ROOT(Constants.ROOT_CERTS_DIR),
    CA(Constants.CA_CERTS_DIR);

    private final String dir;

    KeyStoreImpl(String dir) {
        this.dir = dir;
    }

    /** The loaded HDIMAGE key store (MY). */
    public KeyStore getKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("HDIMAGE", "JCSP");
        keyStore.load(null, null);
        return keyStore;
    }

    /** Every certificate in the store's folder (ROOT, CA); a missing folder gives none. */
    public List<X509Certificate> getCertificates() throws Exception {
        List<X509Certificate> certs = new ArrayList<>();
        File[] files = dir == null ? null : new File(dir).listFiles(File::isFile);
        if (files != null) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (File file : files) {
                try (InputStream in = new FileInputStream(file)) {
                    for (Certificate cert : cf.generateCertificates(in)) {
                        certs.add((X509Certificate) cert);
                    }
                }
            }
        }
        return certs;
    }
}
