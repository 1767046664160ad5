/*
 * Host glue for descriptors that are no file: Robolectric's ParcelFileDescriptor shadow reads the
 * descriptor number from the file it opened itself, which a ParcelFileDescriptor adopted from a
 * native pseudo-terminal master (PtyProcess, the runtime stand-in) does not have. This shadow reads
 * the number from the descriptor itself. Registered for all tests and the start in
 * robolectric.properties.
 */
package com.elvinor.braindesktop.terminal

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(ParcelFileDescriptor::class)
class ShadowPtyDescriptor : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var descriptor: ParcelFileDescriptor

    @Implementation
    override fun getFd(): Int = FD.getInt(descriptor.fileDescriptor)

    private companion object {
        val FD = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
    }
}
