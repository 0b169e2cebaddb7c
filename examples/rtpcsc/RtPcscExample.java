/*
 * Plays the system, the app and the native library in one Robolectric test. The shadow application
 * routes a bind of ru.ralvitor/.RalvitorService to a local service instance, RtPcsc gets the
 * context, and BindingsStorage opens slot 7 on a worker thread. The test writes bytes to the
 * returned descriptor and reads them on the service's peer end. It then closes the slot and
 * advances the main looper to see the service connection released.
 */
package ru.ralvitor.rtpcsc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import ru.ralvitor.RalvitorService;

/** The app's and the native library's part: a socket from RalvitorService, bytes through it, then close. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDetachFd.class)
public class RtPcscExample {
    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final RalvitorService service = new RalvitorService();
        // The system's part: binding ru.ralvitor/.RalvitorService reaches this service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("ru.ralvitor", "ru.ralvitor.RalvitorService"), service.onBind(null));

        RtPcsc.setAppContext(app);
        System.out.println("setAppContext: librtconnection loaded, context kept");

        // The native library calls open from its own thread; service callbacks arrive on the main looper.
        final FutureTask<Boolean> open = new FutureTask<>(() -> BindingsStorage.open(7));
        new Thread(open).start();
        // Blocking on open.get() would stall this thread, which is the one that must run the main
        // looper, so the bind callbacks would never be delivered. Idling the looper every 5 ms
        // lets them run until open finishes.
        while (!open.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        System.out.println("open(7): " + open.get());
        final int fd = BindingsStorage.getSocket(7);
        System.out.println("getSocket(7): descriptor " + fd);

        // The stream wraps the raw descriptor number, and closing it at the end of the try block
        // closes that descriptor too.
        try (FileOutputStream out = new FileOutputStream(ParcelFileDescriptor.adoptFd(fd).getFileDescriptor())) {
            out.write("SELECT 00A40400".getBytes(StandardCharsets.US_ASCII));
        }
        final FileInputStream in = new FileInputStream(service.peer().getFileDescriptor());
        // The buffer is sized by available(), so the single read takes only what the write above
        // has already delivered.
        final byte[] received = new byte[in.available()];
        in.read(received);
        System.out.println("service read: " + new String(received, StandardCharsets.US_ASCII));

        BindingsStorage.close(7);
        System.out.println("close(7): getSocket(7) is now " + BindingsStorage.getSocket(7));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("3 s later the service is unbound: " + shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(open.get() && received.length > 0 && shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
