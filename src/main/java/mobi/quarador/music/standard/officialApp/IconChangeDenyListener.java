/*
 * Handles declining the launcher-icon change. It stores true for askChangeIcon in UserPrefs, just
 * as the accept path does, then shows a toast and completes the loading progress.
 */
package mobi.quarador.music.standard.officialApp;

import android.view.View;

import quarador.android.a637.R;

import mobi.quarador.music.standard.util.UserPrefs;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

final class IconChangeDenyListener implements View.OnClickListener {
    final OfficialDownloadActivity activity;

    IconChangeDenyListener(OfficialDownloadActivity officialDownloadActivity) {
        this.activity = officialDownloadActivity;
    }

    @Override
    public final void onClick(View view) {
        UserPrefs.setAskChangeIcon(this.activity.getBaseContext(), true);
        ToastUtil.makeToastFromResource(this.activity.getBaseContext(), R.string.OAIconchangeDBDeny, 0).show();
        // Completing sets the target to 100, so the bar runs on from 90 to 100 and the video
        // overlay follows.
        OfficialDownloadActivity.access$completeProgress(this.activity);
    }
}
