/*
 * Fresco controller listener for a video cover image. When the final image arrives, it sizes the
 * thumbnail from the image's own dimensions and may hide the video progress bar; a failure changes
 * no views.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.graphics.drawable.Animatable;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

import mobi.quarador.music.standard.application.SysApplication;

public final class VideoThumbnailListener extends BaseControllerListener {
    final FanFeedHolder holder;

    public VideoThumbnailListener(FanFeedHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
        ImageInfo info = (ImageInfo) imageInfo;
        super.onFinalImageSet(id, info, anim);
        if (info != null) {
            // The thumbnail is resized only while no positive height is set, so a size set earlier
            // is kept when the cover loads again.
            if (holder.ivVideoThumbnail.getLayoutParams().height <= 0) {
                FanFeedHolder.resizeThumbnail(holder.ivVideoThumbnail, info.getWidth(), info.getHeight());
            }
            if (holder.pbVideo != null) {
                // With switchVideoPlayOnStart set the progress bar stays visible; otherwise it is
                // hidden as soon as the cover loads.
                if (!SysApplication.switchVideoPlayOnStart)
                    holder.pbVideo.setVisibility(android.view.View.GONE);
            }
        }
    }

    @Override
    public final void onRelease(String id) {
        super.onRelease(id);
    }

    @Override
    public final void onFailure(String id, Throwable throwable) {
        super.onFailure(id, throwable);
        new StringBuilder("showVideoThumbnail - onFailure - throwable: ").append(throwable);
    }
}
