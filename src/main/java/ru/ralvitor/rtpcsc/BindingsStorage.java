/*
 * Keeps one service binding per native scope address so native code can look up its socket by that
 * address. open creates a binding and registers it, getSocket returns the registered socket
 * descriptor or -1, and close removes the entry and unbinds on the main looper three seconds
 * later. All three catch their own exceptions and print them, so callers see only a boolean, a -1
 * or nothing.
 */
package ru.ralvitor.rtpcsc;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

final class BindingsStorage {
    private static final ConcurrentHashMap<Long, RtPcscApiBinding> bindings = new ConcurrentHashMap<>();

    static private final long UNBIND_DELAY_MS = 3000;

    static private final int FAIL = -1;

    private BindingsStorage() {
    }

    static boolean open(long scopeAddress) {
        try {
            // makeRtPcscBinding blocks and throws on the main thread; any failure there ends up as
            // a false return.
            final RtPcscApiBinding newBinding = RtPcscApiBinding.makeRtPcscBinding(RtPcsc.requireContext());
            // putIfAbsent keeps the first binding for an address. The new binding and its socket are
            // closed at once so neither its service connection nor its descriptor is left open.
            if (bindings.putIfAbsent(scopeAddress, newBinding) != null) {
                ParcelFileDescriptor.adoptFd(newBinding.getSocket()).close();
                newBinding.close();
                throw new IllegalStateException("ScopeAddress already in use " + toUnsigned(scopeAddress));
            }

            return true;
        } catch (Exception e) {
            // The exception is swallowed here, so the interrupt flag is restored for the calling
            // thread.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            e.printStackTrace();
            return false;
        }
    }

    static int getSocket(long scopeAddress) {
        try {
            final RtPcscApiBinding binding = bindings.get(scopeAddress);
            // -1 means no binding is registered for this address, or the lookup failed.
            return binding != null ? binding.getSocket() : FAIL;
        } catch (Exception e) {
            e.printStackTrace();
            return FAIL;
        }
    }

    static void close(long scopeAddress) {
        try {
            // Removing at once frees the address for a new open while the old binding is still
            // waiting out its delayed unbind.
            final RtPcscApiBinding binding = bindings.remove(scopeAddress);
            if (binding != null) {
                final Handler handler = new Handler(Looper.getMainLooper());
                // postDelayed returns false when the main looper is quitting; the exception thrown
                // then is only printed by the outer catch.
                if (!handler.postDelayed(() -> {
                    try {
                        Log.v(BindingsStorage.class.getName(), "Delayed closing: " + toUnsigned(scopeAddress));
                        binding.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, UNBIND_DELAY_MS)) {
                    throw new IllegalStateException("postDelayed() failed, address " + toUnsigned(scopeAddress));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Formats the value as an unsigned decimal number.
    private static String toUnsigned(long value) {
        // Shifting right by one unsigned, then dividing by 5, gives the unsigned value divided by
        // 10, and the remainder is its last digit. For -1: quotient is 1844674407370955161, 10 *
        // quotient wraps to -6, and -1 - (-6) = 5, giving "18446744073709551615".
        final long quotient = (value >>> 1) / 5;
        return Long.toString(quotient) + Long.toString(value - 10 * quotient);
    }
}
