/*
 * Toggles VideoManager.fullscreen when the fullscreen control is tapped and tells the host screen
 * about it. For portrait videos, the requested orientation is locked to portrait and the new flag
 * goes to CommentActivity, FanFeedCommentActivity, or as an IndexedFlagEvent to any other host.
 * For landscape videos, orientation switches to landscape on entering and portrait on leaving.
 * Those two activities are then asked to cancel or schedule an orientation change, while other
 * hosts get a flag event. All state read and written lives in the VideoManager singleton.
 */
package mobi.quarador.music.standard.video;

import android.content.pm.ActivityInfo;
import android.view.View;

import org.greenrobot.eventbus.EventBus;

import mobi.quarador.music.standard.CommentActivity;
import mobi.quarador.music.standard.FanFeedCommentActivity;
import mobi.quarador.music.standard.event.IndexedFlagEvent;

final class FullscreenClickListener implements View.OnClickListener {

    final VideoControls controls;

    FullscreenClickListener(VideoControls controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View view) {
        VideoManager manager = VideoManager.getInstance();
        // isPortrait is width <= height, so square and not-yet-sized (0x0) videos also take this
        // branch and never rotate to landscape.
        if (manager.isPortrait()) {
            if (manager.activity != null) {
                manager.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // Toggled after portrait is locked, so both entering and leaving fullscreen keep
            // portrait orientation here.
            manager.fullscreen = !manager.fullscreen;
            if (manager.activity instanceof CommentActivity) {
                ((CommentActivity) manager.activity).setFullscreen(manager.fullscreen);
            } else if (manager.activity instanceof FanFeedCommentActivity) {
                ((FanFeedCommentActivity) manager.activity).setFullscreen(manager.fullscreen);
            } else {
                // Other hosts get the code 100 together with the new fullscreen value through the
                // event bus.
                EventBus.getDefault().post(new IndexedFlagEvent(100, manager.fullscreen));
            }
        } else {
            // Here the flag is flipped first, and its new value picks the direction.
            manager.fullscreen = !manager.fullscreen;
            if (manager.fullscreen) {
                if (manager.activity != null) {
                    manager.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                // With a null activity, neither instanceof test matches and the event is posted
                // instead.
                if (manager.activity instanceof CommentActivity) {
                    ((CommentActivity) manager.activity).cancelOrientationChange();
                } else if (manager.activity instanceof FanFeedCommentActivity) {
                    ((FanFeedCommentActivity) manager.activity).cancelOrientationChange();
                } else {
                    EventBus.getDefault().post(new IndexedFlagEvent(102, false));
                }
            } else {
                if (manager.activity != null) {
                    manager.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // Leaving fullscreen: the two activities schedule an orientation change; other
                // hosts get code 101.
                if (manager.activity instanceof CommentActivity) {
                    ((CommentActivity) manager.activity).scheduleOrientationChange();
                } else if (manager.activity instanceof FanFeedCommentActivity) {
                    ((FanFeedCommentActivity) manager.activity).scheduleOrientationChange();
                } else {
                    EventBus.getDefault().post(new IndexedFlagEvent(101, false));
                }
            }
        }
    }
}
