/*
 * Records the application context once and loads the native library, so later bindings and native
 * code can use that context.
 */
package ru.ralvitor.rtpcsc;

import android.app.Application;
import android.content.Context;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class RtPcsc {
    private static final AtomicReference<Application> appContext = new AtomicReference<>(null);

    private RtPcsc() {
    }

    public static void setAppContext(final Context context) {
        final Application appContextNonNull = (Application) context.getApplicationContext();
        // compareAndSet lets only the first call load the library and hand the context to native
        // code; later calls, even with another context, do nothing.
        if (appContext.compareAndSet(null, appContextNonNull)) {
            System.loadLibrary("rtconnection");
            setNativeAppContext(appContextNonNull);
        }
    }

    /**
     * Throws NullPointerException with a hint until setAppContext has succeeded.
     */
    static Context requireContext() {
        return Objects.requireNonNull(appContext.get(), "Context is not set, call setAppContext() first");
    }

    private static native void setNativeAppContext(final Application context);
}
