package com.sydalin.vhs.camcorder.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Host part, not the app's: stands in for android-gif-drawable's native decoder (an Android-only
 * .so that Robolectric cannot load). It skips the library loading and makes every GIF open fail,
 * so that GifImageView keeps its plain src, as it does with a file that is no GIF.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginalDescriptor) throws IOException {
        throw new IOException("no GIF decoder on this host");
    }

    @Implementation
    protected static long openByteArray(byte[] bytes) throws IOException {
        throw new IOException("no GIF decoder on this host");
    }

    @Implementation
    protected static long openDirectByteBuffer(ByteBuffer buffer) throws IOException {
        throw new IOException("no GIF decoder on this host");
    }

    @Implementation
    protected static long openStream(InputStream stream) throws IOException {
        throw new IOException("no GIF decoder on this host");
    }

    @Implementation
    protected static long openFile(String path) throws IOException {
        throw new IOException("no GIF decoder on this host");
    }
}
