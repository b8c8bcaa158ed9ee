/*
 * Handles accepting the launcher-icon change. It records in UserPrefs that the question was
 * answered and which alias was chosen, shows a toast, enables the forum's activity alias and
 * disables the default one. It then lets OfficialDownloadActivity run its progress on to 100.
 */
package mobi.quarador.music.standard.officialApp;

import android.content.ComponentName;
import android.util.Log;
import android.view.View;

import quarador.android.a637.R;

import mobi.quarador.music.standard.util.UserPrefs;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

final class IconChangeListener implements View.OnClickListener {
    final OfficialDownloadActivity activity;
    /**
     * Appended to the package prefix to form the alias class name; that same full name is stored
     * as the change alias and then enabled.
     */
    final String forumIdPrefix;

    IconChangeListener(OfficialDownloadActivity officialDownloadActivity, String str) {
        this.activity = officialDownloadActivity;
        this.forumIdPrefix = str;
    }

    @Override
    public final void onClick(View view) {
        try {
            UserPrefs.setAskChangeIcon(this.activity.getBaseContext(), true);
            UserPrefs.setChangeAlias(this.activity.getBaseContext(), "mobi.quarador.music.standard." + this.forumIdPrefix);
            ToastUtil.makeToastFromResource(this.activity.getBaseContext(), R.string.upload_dialog_button_yes, 0).show();
            // Enable the forum's launcher alias and disable the default icon.
            this.activity.getPackageManager().setComponentEnabledSetting(new ComponentName(this.activity.getBaseContext(), "mobi.quarador.music.standard." + this.forumIdPrefix), 1, 1);
            // The state values are PackageManager's ENABLED (1) and DISABLED (2). The trailing
            // flag 1 is DONT_KILL_APP, so the app keeps running while the launcher entry switches.
            this.activity.getPackageManager().setComponentEnabledSetting(new ComponentName(this.activity.getBaseContext(), "mobi.quarador.music.standard.DefaultIcon"), 2, 1);
            OfficialDownloadActivity.access$completeProgress(this.activity);
        } catch (Exception e) {
            Log.e("OaDownloadActivity", "change icon error : ".concat(String.valueOf(e)));
            OfficialDownloadActivity.access$completeProgress(this.activity);
        }
    }
}
