/*
 * Sets or clears the JVM-wide http and https proxy system properties. When a login is given, it
 * also installs a default Authenticator that answers proxy challenges.
 */
package com.tallaro;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/** The JVM's proxy settings and credentials used by the time-stamp and OCSP HTTP calls. */
public class ProxySettings {
    private static final String[] PROTOCOLS = {"http", "https"};

    public static void setProxySettings(String protocol, String host, String port, final String login, final String password) {
        System.setProperty(protocol + ".proxyHost", host);
        System.setProperty(protocol + ".proxyPort", port);

        // With no login, the current default Authenticator is left as it is.
        if (login != null && !login.equals("")) {
            final char[] secret = password == null ? new char[0] : password.toCharArray();
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Non-proxy requests get null, so server authentication is not answered with
                    // the proxy credentials.
                    return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(login, secret) : null;
                }
            });
        }
    }

    public static void disableProxy() {
        for (String protocol : PROTOCOLS) {
            System.clearProperty(protocol + ".proxyHost");
            System.clearProperty(protocol + ".proxyPort");
        }
        // Clears any default Authenticator, including one installed outside this class.
        Authenticator.setDefault(null);
    }
}
