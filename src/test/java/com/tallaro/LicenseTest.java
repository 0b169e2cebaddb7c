/*
 * Exercises the License React Native module under Robolectric, taking it from the list
 * SecurityPackage builds as the app does. Each test starts with a license.ini that names SERIAL
 * under alrotia/etc and ends by deleting that folder's files. Answers are read through call, which
 * captures the arguments the module passes its callback in the (error, result) order. The tests
 * cover reading the serial, the CSP checks that answer as refused here, the app licence kept in
 * shared preferences, and an integrity check that depends on the JCSP provider being registered.
 */
package com.tallaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.CryptoPro.JCSP.JCSP;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * The ini file holds this value in quotes, but getSerialNumber must give it back bare.
     */
    private static final String SERIAL = "AB12C-D34EF-GH56J-KL78M-NP9QR";
    private static final String INI = "[License]\nProductID = \"" + SERIAL + "\"\n";
    /**
     * The paths are relative, so the files land under the working directory of the test run, where
     * the module finds its license.ini.
     */
    private final File etc = new File("alrotia", "etc");
    private final File ini = new File(etc, "license.ini");
    private ReactApplicationContext context;
    private License license;

    @Before
    public void setUp() throws Exception {
        etc.mkdirs();
        Files.writeString(ini.toPath(), INI);
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Index 1 of the created modules is License, and SignTest takes index 0 as Sign; the cast
        // fails if that order changes.
        license = (License) new SecurityPackage().createNativeModules(context).get(1);
    }

    @After
    public void tearDown() {
        // Only the files are deleted, so the etc folder stays between tests. listFiles gives null
        // if the folder is missing, and the loop would then throw.
        for (File f : etc.listFiles()) {
            f.delete();
        }
    }

    /**
     * Returns the arguments of the callback's last call, or null if the module has not called it
     * by the time job returns, so only synchronous answers are seen. The one-element array lets
     * the lambda assign through an effectively final variable.
     */
    private static Object[] call(Consumer<Callback> job) {
        Object[][] out = new Object[1][];
        job.accept(args -> out[0] = args);
        return out[0];
    }

    private String storedAppLicense() {
        // Gives "" when no licence has been stored under LICENSE in APP_LICENSE.
        return context.getSharedPreferences("APP_LICENSE", 0).getString("LICENSE", "");
    }

    @Test
    public void getSerialNumberReadsProductId() {
        assertArrayEquals(new Object[]{null, SERIAL}, call(license::getSerialNumber));
    }

    @Test
    public void getSerialNumberWithoutLicenseIniGivesError() {
        // Without the file, the error text names license.ini and the result slot stays null.
        ini.delete();
        Object[] r = call(license::getSerialNumber);
        assertTrue(((String) r[0]).contains("license.ini"));
        assertNull(r[1]);
    }

    @Test
    public void cspCheckJobsAnswerWithRefusedCheck() {
        Object[] status = call(license::getStatus);
        assertNull(status[0]);
        // Only "not 0" is checked, because the exact status code comes from the CSP; in the same
        // state the other three jobs answer "0".
        assertNotEquals("0", status[1]);
        assertArrayEquals(new Object[]{null, "0"}, call(license::getDays));
        assertArrayEquals(new Object[]{null, "0"}, call(cb -> license.getCSPLicenseExpirationTime(SERIAL, cb)));
        assertArrayEquals(new Object[]{null, "0"}, call(license::getType));
    }

    @Test
    public void setLicenseRefusedLeavesLicenseIni() throws Exception {
        // The status is read first because setLicense reports that same text as the message of its
        // exception.
        String status = (String) call(license::getStatus)[1];
        Object[] r = call(cb -> license.setLicense("ZZ99Z-Z99ZZ-ZZ99Z-ZZ99Z-ZZ99Z", cb));
        assertArrayEquals(new Object[]{"java.lang.Exception: " + status, null}, r);
        // The file is compared byte for byte, so a refused licence must not rewrite ProductID.
        assertEquals(INI, Files.readString(ini.toPath()));
    }

    @Test
    public void getAppLicenseInfoWithoutLicenceIsInactiveTrial() {
        // With no licence, the answer is an empty licence in an inactive trial, with
        // expirationTime "0" and type 1.
        assertArrayEquals(new Object[]{null,
                "{\"license\":\"\",\"isTrial\":true,\"status\":false,\"expirationTime\":\"0\",\"type\":1}"},
                call(license::getAppLicenseInfo));
    }

    @Test
    public void getAppLicenseInfoConsumesPendingFileOnce() throws Exception {
        // The first call reads this pending file, deletes it and stores its text in preferences.
        // It answers with that licence as not a trial and inactive, with expirationTime "" and
        // type -1.
        File pending = new File(Constants.licenseFile);
        Files.writeString(pending.toPath(), "pending-licence");
        String expected = "{\"license\":\"pending-licence\",\"isTrial\":false,\"status\":false,"
                + "\"expirationTime\":\"\",\"type\":-1}";
        assertArrayEquals(new Object[]{null, expected}, call(license::getAppLicenseInfo));
        assertFalse(pending.exists());
        assertEquals("pending-licence", storedAppLicense());
        // The second call finds no file and must give the same answer from the stored preference.
        assertArrayEquals(new Object[]{null, expected}, call(license::getAppLicenseInfo));
    }

    @Test
    public void getAppLicenseExpirationTimeGivesVerifierText() {
        // An unverifiable licence gives empty verifier text, not an error.
        assertArrayEquals(new Object[]{null, ""}, call(cb -> license.getAppLicenseExpirationTime("some-licence", cb)));
    }

    @Test
    public void setAppLicenseRefusedStoresNothing() {
        Object[] r = call(cb -> license.setAppLicense("some-licence", cb));
        // The refusal carries "0" as its exception message, and nothing reaches the preferences.
        assertArrayEquals(new Object[]{"java.lang.Exception: 0", null}, r);
        assertEquals("", storedAppLicense());
    }

    @Test
    public void integrityCheckResolvesOnlyWithCspInstalled() {
        Security.removeProvider("JCSP");
        Promise refused = mock(Promise.class);
        license.integrityCheck(refused);
        // Verifying with a timeout waits up to ten seconds, which allows the promise to be settled
        // from another thread.
        verify(refused, timeout(10000)).reject("Exception", "java.lang.Exception: Integrity error.");

        // Position 1 makes JCSP the most preferred provider; the finally block removes it again so
        // later tests start without it.
        Security.insertProviderAt(new JCSP(), 1);
        try {
            Promise whole = mock(Promise.class);
            license.integrityCheck(whole);
            verify(whole, timeout(10000)).resolve(true);
        } finally {
            Security.removeProvider("JCSP");
        }
    }
}
