/*
 * Runs under Robolectric the way the React Native app would. It puts the JCSP provider first,
 * builds a ReactApplicationContext over the test application, asks SecurityPackage for its native
 * modules and calls License and Sign methods directly. Each call gets a Callback from print, so
 * whatever a module passes back is written to standard output next to the call's name.
 */
package com.tallaro;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.CryptoPro.JCSP.JCSP;

/** The React Native app's part: it registers SecurityPackage and calls the modules' methods from JavaScript. */
@RunWith(RobolectricTestRunner.class)
public class SecurityPackageExample {
    /**
     * The callback prints its label and every argument it receives. For example, a callback
     * invoked with true prints "Sign.setProxy -> [true]".
     */
    private static Callback print(String call) {
        return args -> System.out.println(call + " -> " + Arrays.toString(args));
    }

    @Test
    public void run() {
        // As the app does at start: the CSP provider first.
        Security.insertProviderAt(new JCSP(), 1);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<NativeModule> modules = new SecurityPackage().createNativeModules(context);
        for (NativeModule module : modules) {
            System.out.println("module " + module.getName());
        }
        // The casts rely on the order that createNativeModules returns: Sign first, then License.
        Sign sign = (Sign) modules.get(0);
        License license = (License) modules.get(1);

        license.getAppLicenseInfo(print("License.getAppLicenseInfo"));
        license.getSerialNumber(print("License.getSerialNumber"));
        sign.setProxy("http://proxy.example:3128", "", "", print("Sign.setProxy"));
        sign.isDetachedSignMessage("document.sig", "DER", print("Sign.isDetachedSignMessage"));
        sign.sign("", "document.txt", "document.sig",
                JavaOnlyMap.of("signCert", JavaOnlyMap.of("alias", "user", "category", "MY", "store", "HDIMAGE"),
                        "signEncoding", "DER", "signStandart", "CMS", "addressOfTsp", "", "isDetached", false,
                        "signTimestamp", false, "signTimestampData", false, "proxyServerUrl", "", "login", "", "password", ""),
                print("Sign.sign"));
    }
}
