/*
 * Fresco controller listener for a post's main image. Once the final image is set, it hides the
 * image progress bar and registers gestures on the holder's image group. A tap opens the comment
 * screen, a double tap calls showStarAndBoost, a long press calls confirmDeletePost, and a pinch
 * goes to PinchListener. A load failure shows the progress bar again.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.graphics.drawable.Animatable;

import com.gesture.image.GestureImage;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.util.ActivityNavigator;

public final class PostImageListener extends BaseControllerListener {
    final FanFeedBean post;
    final FanFeedHolder holder;

    public PostImageListener(FanFeedHolder holder, FanFeedBean post) {
        this.holder = holder;
        this.post = post;
    }

    private void openPost(FanFeedBean post, android.view.View v) {
        ActivityNavigator.openFanFeedCommentEntry(holder.context, post, null);
    }

    private void onImageDoubleTap(FanFeedBean post, android.view.View view) {
        holder.showStarAndBoost(post.postId, false);
    }

    private void onImageLongClick(FanFeedBean post, android.view.View v) {
        holder.confirmDeletePost(post);
    }

    @Override
    public final void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
        super.onFinalImageSet(id, (ImageInfo) imageInfo, anim);
        if (imageInfo != null) {
            // The progress bar stays up only for posts whose type is 1 and whose state is 3.
            if (post.type != 1 || post.state != 3) {
                holder.pbImage.setVisibility(android.view.View.GONE);
            }
            // Gestures are registered only after a successful load, so an image that fails to load
            // gets none of these handlers.
            GestureImage.ImageLoadBuilder builder = new GestureImage.ImageLoadBuilder(holder.listener.fragment.getActivity());
            builder.target = holder.vImageGroup;
            builder.init()
                    .setOnClickListener(v -> this.openPost(post, v))
                    .setOnDoubleTapListener(v -> this.onImageDoubleTap(post, v))
                    .setOnLongPressListener(v -> this.onImageLongClick(post, v))
                    .setOnScaleGestureListener(new PinchListener(this)).register();
        }
    }

    @Override
    public final void onFailure(String id, Throwable throwable) {
        super.onFailure(id, throwable);
        new StringBuilder("throwable = ").append(throwable);
        holder.pbImage.setVisibility(android.view.View.VISIBLE);
    }
}
