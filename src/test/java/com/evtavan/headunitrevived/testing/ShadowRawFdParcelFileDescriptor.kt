package com.evtavan.headunitrevived.testing

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric's own ParcelFileDescriptor shadow knows only files it opened; the app adopts raw socket
 * descriptors from libtm_carplay. This one wraps the raw descriptor, so reads, writes and close reach it.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowRawFdParcelFileDescriptor {
    private var fd = -1
    private val descriptor = FileDescriptor()

    @Implementation
    protected fun __constructor__(wrapped: FileDescriptor) = Unit

    @Implementation
    protected fun getFd(): Int = fd

    @Implementation
    protected fun getFileDescriptor(): FileDescriptor = descriptor

    @Implementation
    protected fun close() {
        if (fd < 0) return
        fd = -1
        FileInputStream(descriptor).close()
    }

    companion object {
        @JvmStatic
        @Implementation
        protected fun adoptFd(fd: Int): ParcelFileDescriptor {
            val parcel = ReflectionHelpers.callConstructor(
                ParcelFileDescriptor::class.java,
                ClassParameter.from(FileDescriptor::class.java, FileDescriptor())
            )
            val shadow = Shadow.extract<ShadowRawFdParcelFileDescriptor>(parcel)
            shadow.fd = fd
            ReflectionHelpers.setField(shadow.descriptor, "fd", fd)
            return parcel
        }
    }
}
