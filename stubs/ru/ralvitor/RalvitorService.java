/*
 * Stand-in for RalvitorService of the ru.ralvitor app (another app, not served by any registry).
 * makeConnectedSocket hands out one end of a socketpair(2) made by the librtconnection stand-in and
 * keeps the other end, where the bytes written on the first one arrive.
 */
package ru.ralvitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import ru.ralvitor.rtpcscapi.RtPcscApi;

public class RalvitorService extends Service {
    static {
        System.loadLibrary("rtconnection");
    }

    private volatile ParcelFileDescriptor peer;

    private final RtPcscApi.Stub binder = new RtPcscApi.Stub() {
        @Override
        public ParcelFileDescriptor makeConnectedSocket() {
            final int[] fds = socketPair();
            peer = ParcelFileDescriptor.adoptFd(fds[1]);
            return ParcelFileDescriptor.adoptFd(fds[0]);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The service's end of the last pair made. */
    public ParcelFileDescriptor peer() {
        return peer;
    }

    private static native int[] socketPair();
}
