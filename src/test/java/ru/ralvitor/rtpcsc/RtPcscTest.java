/*
 * Tests RtPcsc and BindingsStorage under Robolectric against a RalvitorService, whose binder
 * Robolectric hands back when SERVICE is bound. ShadowDetachFd adds detachFd so that sockets can
 * be handed out as raw descriptors. openOnWorker runs BindingsStorage.open on its own thread while
 * pumping the main looper, where the binding callbacks are run. The static application context is
 * cleared before and after each test.
 */
package ru.ralvitor.rtpcsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import ru.ralvitor.RalvitorService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDetachFd.class)
public class RtPcscTest {
    /**
     * Only this component is given a binder in setUp; any other bind finds no service.
     */
    private static final ComponentName SERVICE = new ComponentName("ru.ralvitor", "ru.ralvitor.RalvitorService");

    private final Application app = RuntimeEnvironment.getApplication();
    private final RalvitorService service = new RalvitorService();

    @Before
    public void setUp() {
        resetContext();
        // This binder is what bindService delivers for SERVICE until declareComponentUnbindable
        // makes that binding fail.
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service.onBind(null));
    }

    /**
     * Also called from setUp and in the middle of a test, so a context stored by one step cannot
     * carry over into the next.
     */
    @After
    public void resetContext() {
        // RtPcsc keeps its context for the whole process: each test starts, and leaves, without one.
        ReflectionHelpers.<AtomicReference<?>>getStaticField(RtPcsc.class, "appContext").set(null);
    }

    @Test
    public void setAppContextKeepsFirstApplicationContext() {
        // The wrapper's application context is app, so app is stored. The second Application,
        // though different, is then ignored.
        RtPcsc.setAppContext(new ContextWrapper(app));
        RtPcsc.setAppContext(new Application() {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
        assertSame(app, RtPcsc.requireContext());
    }

    @Test
    public void openGivesSocketConnectedToService() throws Exception {
        RtPcsc.setAppContext(app);
        // The socket is fetched by its address and adopted, so closing the stream also closes that
        // descriptor.
        assertTrue(openOnWorker(1));
        final byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00};
        try (FileOutputStream out = new FileOutputStream(ParcelFileDescriptor.adoptFd(BindingsStorage.getSocket(1)).getFileDescriptor())) {
            out.write(apdu);
        }
        // The write has finished and the stream is closed, so available() reports all four bytes
        // at the peer.
        final FileInputStream in = new FileInputStream(service.peer().getFileDescriptor());
        final byte[] received = new byte[in.available()];
        in.read(received);
        assertArrayEquals(apdu, received);

        // A second open of an address that is still open fails without binding again, and the
        // connection count stays at one.
        assertFalse(openOnWorker(1));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // An address that was never opened has no socket, which getSocket reports as -1.
        assertEquals(-1, BindingsStorage.getSocket(2));
        BindingsStorage.close(1);
    }

    @Test
    public void closeFreesAddressAtOnceAndUnbindsAfterThreeSeconds() throws Exception {
        RtPcsc.setAppContext(app);
        assertTrue(openOnWorker(10));
        // Closing frees the address at once: getSocket gives -1 and the same address opens again
        // immediately.
        BindingsStorage.close(10);
        assertEquals(-1, BindingsStorage.getSocket(10));
        assertTrue(openOnWorker(10));

        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The unbind for the closed address is posted with a three-second delay. At 2999 ms both
        // connections are still bound, and one millisecond later only the new one remains.
        main.idleFor(Duration.ofMillis(2999));
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        main.idleFor(Duration.ofMillis(1));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        BindingsStorage.close(10);
    }

    @Test
    public void openFailsOnMainThreadWithoutServiceAndOnNullBinding() throws Exception {
        RtPcsc.setAppContext(app);
        // Called on the test's main thread, open returns false.
        assertFalse(BindingsStorage.open(20));
        // Once SERVICE cannot be bound, open on a worker thread fails as well.
        shadowOf(app).declareComponentUnbindable(SERVICE);
        assertFalse(openOnWorker(21));

        // The system's part when the service's onBind returns null (Robolectric never calls onNullBinding).
        resetContext();
        // getApplicationContext returns the object itself, so setAppContext keeps it. bindService
        // posts onNullBinding to the main looper, which openOnWorker pumps, and then reports
        // success.
        RtPcsc.setAppContext(new Application() {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
                new Handler(Looper.getMainLooper()).post(() -> connection.onNullBinding(intent.getComponent()));
                return true;
            }

            @Override
            public void unbindService(ServiceConnection connection) {
            }
        });
        assertFalse(openOnWorker(22));
    }

    /**
     * Polls every 5 ms and idles the main looper each time, so posted binding callbacks and
     * delayed tasks that are due get run. get rethrows any exception from open wrapped in an
     * ExecutionException.
     */
    private static boolean openOnWorker(long address) throws Exception {
        final FutureTask<Boolean> open = new FutureTask<>(() -> BindingsStorage.open(address));
        new Thread(open).start();
        while (!open.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return open.get();
    }
}
