package mobi.quarador.music.standard.util;

import android.graphics.Bitmap;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.filter.IterativeBoxBlurFilter;
import com.facebook.imagepipeline.request.BasePostprocessor;

/**
 * Fresco postprocessor that blurs the image when blur is set (a locked post) and leaves it as it
 * is otherwise.
 */
public class BlurPostprocessor extends BasePostprocessor {
    private final boolean blur;
    private final String url;

    public BlurPostprocessor(boolean blur, String url) {
        this.blur = blur;
        this.url = url;
    }

    @Override
    public void process(Bitmap bitmap) {
        if (blur) {
            IterativeBoxBlurFilter.boxBlurBitmapInPlace(bitmap, 3, 25);
        }
    }

    @Override
    public CacheKey getPostprocessorCacheKey() {
        return new SimpleCacheKey("blur=" + blur + ";" + url);
    }
}
