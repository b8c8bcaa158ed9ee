package mobi.quarador.music.standard.cropper.photoview.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

/**
 * Advances the scroll animation by computing the scroller's current offset.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class ScrollOffsetDetector extends BaseFlinger {
    
	public ScrollOffsetDetector(Context context) {
		super(context);
    }
    
    @Override
    public final boolean advance() {
		return scroller.computeScrollOffset();
	}

}
