/*
 * Retry button for the server-error footer. It calls startConfigDownload, which starts a new
 * request only when the network is up and configRequested is false.
 */
package mobi.quarador.music.standard.officialApp;

import android.view.View;

final class ServerErrorRetryListener implements View.OnClickListener {
    final OfficialDownloadActivity activity;

    ServerErrorRetryListener(OfficialDownloadActivity officialDownloadActivity) {
        this.activity = officialDownloadActivity;
    }

    @Override
    public final void onClick(View view) {
        OfficialDownloadActivity.startConfigDownload(this.activity);
    }
}
