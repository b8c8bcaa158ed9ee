package mobi.quarador.music.standard.mainView.viewHolder;

import android.graphics.drawable.Animatable;

import com.a.a.e;
import com.a.a.i;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.util.ActivityNavigator;

/**
 * Image listener for a post's main image. Once the final image is set, it wires tap to open,
 * double tap to star, long press to the delete check, and pinch on the image group.
 */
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
            // The spinner stays up for type 1 posts in state 3. All others hide it once the image
            // arrives.
            if (post.type != 1 || post.state != 3) {
                holder.pbImage.setVisibility(android.view.View.GONE);
            }
            i.a_2 builder = new i.a_2(holder.listener.fragment.getActivity());
            builder.a = holder.vImageGroup;
            builder.a()
                    .a((e) v -> this.openPost(post, v))
                    .a((com.a.a.b) v -> this.onImageDoubleTap(post, v))
                    .a((com.a.a.c) v -> this.onImageLongClick(post, v))
                    .a(new PinchListener(this)).b();
        }
    }

    @Override
    public final void onFailure(String id, Throwable throwable) {
        super.onFailure(id, throwable);
        new StringBuilder("throwable = ").append(throwable);
        // A failed load leaves the spinner showing.
        holder.pbImage.setVisibility(android.view.View.VISIBLE);
    }
}
