/*
 * Reads X.509 CRLs from every regular file in one folder into a concurrent map that the chain
 * checks in Utils use.
 */
package com.tallaro.Crls;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.concurrent.ConcurrentHashMap;

public class CrlUtils {

    /** Every CRL in the folder's files (DER or PEM), keyed "file name#index"; a missing folder gives none. */
    public static ConcurrentHashMap<String, X509CRL> loadCrlStore(String dir) throws Exception {
        ConcurrentHashMap<String, X509CRL> store = new ConcurrentHashMap<>();
        File[] files = new File(dir).listFiles(File::isFile);
        if (files != null) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (File file : files) {
                // A file that fails to parse throws out of the method, so in that case no store is
                // returned at all.
                try (InputStream in = new FileInputStream(file)) {
                    // The index restarts in each file, so two CRLs in a.crl become "a.crl#0" and
                    // "a.crl#1", and keys stay unique across files.
                    int i = 0;
                    for (CRL crl : cf.generateCRLs(in)) {
                        store.put(file.getName() + "#" + i++, (X509CRL) crl);
                    }
                }
            }
        }
        return store;
    }
}
