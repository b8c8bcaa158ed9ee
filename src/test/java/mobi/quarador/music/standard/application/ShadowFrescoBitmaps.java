package mobi.quarador.music.standard.application;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.nativecode.Bitmaps;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part under Robolectric (robolectric.properties), standing in for the one call of
 * Fresco's native library (libimagepipeline.so) that its Java pipeline still makes: a postprocessor
 * copies each decoded picture into a bitmap of its own before it works on it. A device has the
 * library; this JVM hasn't, so the class doesn't load it and copies the pixels in Java.
 */
@Implements(Bitmaps.class)
public class ShadowFrescoBitmaps {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeCopyBitmap(Bitmap dest, int destStride, Bitmap src, int srcStride, int rows) {
        ByteBuffer pixels = ByteBuffer.allocate(src.getByteCount());
        src.copyPixelsToBuffer(pixels);
        pixels.rewind();
        dest.copyPixelsFromBuffer(pixels);
    }
}
