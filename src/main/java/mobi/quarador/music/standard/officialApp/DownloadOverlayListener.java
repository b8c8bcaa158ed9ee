/*
 * Connects the download screen's video overlay to the activity. When playback starts, the progress
 * window is hidden. When it finishes, the fill-screen state is reset and MainActivity opens, which
 * ends this screen.
 */
package mobi.quarador.music.standard.officialApp;

import mobi.quarador.music.standard.video.VideoManager;
import mobi.quarador.music.standard.video.VideoOverlay;

public final class DownloadOverlayListener implements VideoOverlay.Listener {
    final OfficialDownloadActivity activity;

    DownloadOverlayListener(OfficialDownloadActivity officialDownloadActivity) {
        this.activity = officialDownloadActivity;
    }

    @Override
    public final void onVideoStarted() {
        OfficialDownloadActivity.access$getProgressView$p(this.activity).dismiss();
    }

    @Override
    public final void onVideoFinished() {
        VideoManager.getInstance().resetFillScreen();
        OfficialDownloadActivity.openMainActivity(this.activity);
    }
}
