/*
 * Retry button for the no-internet footer. It calls startConfigDownload again, which re-checks the
 * network and shows the same footer if the device is still offline.
 */
package mobi.quarador.music.standard.officialApp;

import android.view.View;

final class NoInternetRetryListener implements View.OnClickListener {
    final OfficialDownloadActivity activity;

    NoInternetRetryListener(OfficialDownloadActivity officialDownloadActivity) {
        this.activity = officialDownloadActivity;
    }

    @Override
    public final void onClick(View view) {
        OfficialDownloadActivity.startConfigDownload(this.activity);
    }
}
