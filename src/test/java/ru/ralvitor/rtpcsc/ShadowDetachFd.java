package ru.ralvitor.rtpcsc;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;

/** Robolectric's ParcelFileDescriptor shadow plus detachFd, which it lacks: hands the raw descriptor over. */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor real;

    @Implementation
    protected int detachFd() throws Exception {
        final FileDescriptor fd = real.getFileDescriptor();
        final int raw = ReflectionHelpers.getField(fd, "fd");
        // The descriptor now belongs to the caller: closing this object leaves it open.
        ReflectionHelpers.setField(fd, "fd", -1);
        real.close();
        return raw;
    }
}
