/*
 * Connects FanFeedPreviewFragment to its inflated layout and routes taps on the video frame and
 * the play icon to the fragment's click methods. The constructor looks up each view by id and
 * assigns it to the fragment's field. unbind reverses this by nulling those fields and removing
 * both click listeners, so the fragment no longer holds the views.
 */
package mobi.quarador.music.standard;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer.AspectRatioFrameLayout;

import quarador.android.a637.R;

import mobi.quarador.music.standard.cropper.cropoverlay.CropOverlayView;
import mobi.quarador.music.standard.cropper.photoview.PhotoView;

public class FanFeedPreviewFragment_ViewBinding implements Unbinder {
    private FanFeedPreviewFragment target;

    /**
     * Kept only so unbind can remove the click listeners it set.
     */
    private View rlVideoViewSource;
    private View ivVideoPlaySource;

    @SuppressWarnings("all")
    public FanFeedPreviewFragment_ViewBinding(final FanFeedPreviewFragment target, View view) {
        this.target = target;
        View view2;
        // ButterKnife throws if the id is missing from the layout; the description names the field
        // and method in that error.
        view2 = Utils.findRequiredView(view, R.id.rlVideoView, "field 'rlVideoView' and method 'clickRlVideoView'");
        target.rlVideoView = Utils.castView(view2, R.id.rlVideoView, "field 'rlVideoView'", RelativeLayout.class);
        rlVideoViewSource = view2;
        // The debouncing listener filters rapid repeat taps before calling clickRlVideoView.
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.clickRlVideoView();
            }
        });
        view2 = Utils.findRequiredView(view, R.id.ivVideoPlay, "field 'ivVideoPlay' and method 'clickVideoPlay'");
        target.ivVideoPlay = Utils.castView(view2, R.id.ivVideoPlay, "field 'ivVideoPlay'", ImageView.class);
        ivVideoPlaySource = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.clickVideoPlay();
            }
        });
        // Each lookup also checks the view's type and fails with the description if it does not
        // match.
        target.cropPhoto = Utils.findRequiredViewAsType(view, R.id.notzz_crop_photo, "field 'cropPhoto'", PhotoView.class);
        target.mCropOverlayView = Utils.findRequiredViewAsType(view, R.id.notzz_crop_overlay, "field 'mCropOverlayView'", CropOverlayView.class);
        target.cropperView = Utils.findRequiredViewAsType(view, R.id.notzz_cropper_layout, "field 'cropperView'", RelativeLayout.class);
        target.etInput = Utils.findRequiredViewAsType(view, R.id.etInput, "field 'etInput'", EditText.class);
        target.ivLineTop = Utils.findRequiredViewAsType(view, R.id.ivLineTop, "field 'ivLineTop'", ImageView.class);
        target.videoLayout = Utils.findRequiredViewAsType(view, R.id.video_layout, "field 'videoLayout'", AspectRatioFrameLayout.class);
    }

    @Override
    public void unbind() {
        // Release the target, its bound views and the click listeners.
        FanFeedPreviewFragment target = this.target;
        // Clearing target before the rest makes a second unbind call return here with no effect.
        if (target == null) {
            return;
        }
        this.target = null;

        target.rlVideoView = null;
        target.ivVideoPlay = null;
        target.cropPhoto = null;
        target.mCropOverlayView = null;
        target.cropperView = null;
        target.etInput = null;
        target.ivLineTop = null;
        target.videoLayout = null;

        // Removes the listeners, which refer to the fragment, so the views no longer reach it.
        rlVideoViewSource.setOnClickListener(null);
        rlVideoViewSource = null;
        ivVideoPlaySource.setOnClickListener(null);
        ivVideoPlaySource = null;
    }
}
