package mobi.quarador.music.standard.officialApp;

import mobi.quarador.music.standard.video.VideoManager;
import mobi.quarador.music.standard.video.VideoOverlay;

public final class DownloadOverlayListener implements VideoOverlay.VideoOverlayListener {
    final OfficialDownloadActivity activity;

    DownloadOverlayListener(OfficialDownloadActivity officialDownloadActivity) {
        this.activity = officialDownloadActivity;
    }

    @Override
    public final void onShown() {
        OfficialDownloadActivity.access$getProgressView$p(this.activity).dismiss();
    }

    @Override
    public final void onFinished() {
        VideoManager.getInstance().resetFillScreen();
        OfficialDownloadActivity.access$openMainActivity(this.activity);
    }
}
