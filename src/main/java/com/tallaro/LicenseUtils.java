/*
 * Stores the application license string in the private preferences file APP_LICENSE under key
 * LICENSE, where "" means none is set.
 */
package com.tallaro;

import android.content.SharedPreferences;

import com.facebook.react.bridge.ReactContext;

public class LicenseUtils {
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    private final String APP_LICENSE = "APP_LICENSE";
    private final String TEMP = "TEMP";
    private final String LICENSE = "LICENSE";

    private ReactContext mReactContext;

    /**
     * Mode 0 is Context.MODE_PRIVATE. The one editor created here is reused by every setLicense
     * call.
     */
    LicenseUtils(ReactContext reactContext) {
        mReactContext = reactContext;
        pref = mReactContext.getSharedPreferences(APP_LICENSE, 0);
        editor = pref.edit();
    }

    public String getLicense() {
        return pref.getString(LICENSE, "");
    }
    public void setLicense(String license) {
        editor.putString(LICENSE, license);
        // apply writes to disk asynchronously, but getLicense sees the new value at once.
        editor.apply();
    }
    public long getTempLicense(){
        return 0;
    }
}
