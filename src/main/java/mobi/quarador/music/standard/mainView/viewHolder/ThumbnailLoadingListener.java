package mobi.quarador.music.standard.mainView.viewHolder;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Toggles the holder's progress bar. The start callback shows it, and both end
 * callbacks hide it, whether a Bitmap or a cause arrives.
 */
public final class ThumbnailLoadingListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
    final BoostHolder holder;

    public ThumbnailLoadingListener(BoostHolder holder) {
        super();
        this.holder = holder;
    }

    @Override
    public final void onLoadingStarted(String imageUri, View view) {
        holder.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onLoadingComplete(String uri, View view, Bitmap bitmap) {
        holder.progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onLoadingFailed(String uri, View view, com.nostra13.universalimageloader.core.assist.FailReason cause) {
        holder.progressBar.setVisibility(View.GONE);
    }
}
