package com.tallaro;

import java.io.File;

public class Constants {
    // Paths are relative to the app's working directory, as alrotia/etc/license.ini is in License.
    public static final String ALROTIA_DIR = "alrotia";

    public static final String licenseFile = ALROTIA_DIR + File.separator + "etc" + File.separator + "app_license.lic";

    public static final String USER_CRLS_DIR = ALROTIA_DIR + File.separator + "crls";

    // Certificate files (DER or PEM): trusted roots, and the intermediate CAs that chains are built from.
    public static final String ROOT_CERTS_DIR = ALROTIA_DIR + File.separator + "certs" + File.separator + "root";

    public static final String CA_CERTS_DIR = ALROTIA_DIR + File.separator + "certs" + File.separator + "ca";
}
