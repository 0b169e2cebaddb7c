/*
 * Binds to a service in another app and waits up to ten seconds for it to connect. It then asks
 * the service for a connected socket and detaches its raw descriptor. The returned Closeable owns
 * the service connection and unbinds it on close. Ownership of the socket descriptor passes to the
 * caller.
 */
package ru.ralvitor.rtpcsc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import ru.ralvitor.rtpcscapi.RtPcscApi;

interface RtPcscApiBinding extends Closeable {
    long CONNECTION_TIMEOUT_MS = 10 * 1000;

    int getSocket();

    static public RtPcscApiBinding makeRtPcscBinding(final Context context) throws Exception {
        // Connection callbacks arrive on the main thread, so waiting for them there could never be
        // signalled.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Calling blocking API (librtpcsc.so) from main thread");
        }

        // A one-element list serves as a holder the callbacks can write to. Its preset failure is
        // what getOrThrow throws if the wait ends without a callback storing a result.
        final List<Result<RtPcscApi>> result = new ArrayList<>(1);
        result.add(Result.failure(new IllegalStateException("Internal error")));

        final ReentrantLock lock = new ReentrantLock();
        final Condition serviceConnected = lock.newCondition();
        final ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder service) {
                result.set(0, Result.success(RtPcscApi.Stub.asInterface(service)));

                // Locking before signalling is required by Condition. It also blocks here until
                // the waiting thread has entered await.
                lock.lock();
                serviceConnected.signal();
                lock.unlock();
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
            }

            @Override
            public void onNullBinding(final ComponentName name) {
                // A null binding means the service accepted the bind but exposes no interface.
                result.set(0, Result.failure(new IllegalStateException(
                        "Cannot bind RalvitorService, check that ru.ralvitor app version at least 1.10.0")));

                lock.lock();
                serviceConnected.signal();
                lock.unlock();
            }
        };

        // The lock is held across bindService, so a callback cannot signal before await has
        // started waiting.
        lock.lock();
        try {
            if (!context.bindService(new Intent(RtPcscApi.class.getName())
                    .setComponent(new ComponentName("ru.ralvitor", "ru.ralvitor.RalvitorService")),
                    serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND)) {
                throw new IllegalStateException("Cannot bind RalvitorService");
            }

            if (!serviceConnected.await(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("Service connection timed out");
            }
        } catch (Exception e) {
            // Every failure, including the timeout, unbinds so the connection is not left open.
            context.unbindService(serviceConnection);
            throw e;
        } finally {
            lock.unlock();
        }

        final int socket;
        try {
            // detachFd hands over the raw descriptor, so it no longer belongs to the
            // ParcelFileDescriptor. The caller must close it, as BindingsStorage does through
            // adoptFd.
            socket = result.get(0).getOrThrow().makeConnectedSocket().detachFd();
        } catch (Exception e) {
            // A failed socket request also unbinds before the wrapped exception is thrown.
            context.unbindService(serviceConnection);
            throw new IllegalStateException("Cannot acquire service socket", e);
        }

        return new RtPcscApiBinding() {
            @Override
            public int getSocket() {
                return socket;
            }

            @Override
            public void close() {
                context.unbindService(serviceConnection);
            }
        };
    }
}
