/*
 * Runs start-up file work on the IntentService worker thread each time the service is started. It
 * restores the watermark image if it is missing, sets up stickers and share text on first launch
 * or after an app version change, and clears the temporary sticker cache. Launch state lives in
 * the app's SharedPreferences under "FirstTimeLunch" and "version_code".
 */
package mobi.quarador.music.standard.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import quarador.android.a637.R;

import java.io.File;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.AppSettings;
import mobi.quarador.music.standard.util.FileUtil;
import mobi.quarador.music.standard.util.StickerAssetUtil;

/**
 * <p>
 * A service to be run in the background when the app is launched.
 * </p>
 */
public class LaunchAppService extends IntentService {

    private static final String TAG = "LaunchAppService";

    private AppSettings appSettings;
    private SysApplication app;
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Default Constructor.
     */
    public LaunchAppService() {
        super(LaunchAppService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        app = (SysApplication) getApplicationContext();
        appSettings = app.preferenceHelper;

        sharedPrefs = appSettings.preferences;
        prefsEditor = sharedPrefs.edit();

        // The watermark is copied whenever its file is missing, regardless of the first-launch and
        // version checks below.
        File watermarkFile = new File(getCacheDir() + "/watermark" + File.separator
                + SysApplication.forumId, "articon_tag_android.png");
        if (!watermarkFile.exists()) {
            StickerAssetUtil.copyWatermark(getApplicationContext());
        }

        // The flag defaults to true, so a fresh install unpacks the stickers, then commits false
        // so later launches take the version branch.
        if (sharedPrefs.getBoolean("FirstTimeLunch", true)) {
            StickerAssetUtil.unpackStickers(getApplicationContext());
            StickerAssetUtil.copyWatermark(getApplicationContext());
            FileUtil.saveArticonShareText(getString(R.string.articonShareText), SysApplication.forumId);

            prefsEditor.putBoolean("FirstTimeLunch", false).commit();

        } else {
            int appVersionDB = sharedPrefs.getInt("version_code", 0);
            int appVersionCode = SysApplication.getInstance().getAppVersionCode();
            // A stored 0 means no version was ever saved, since the first-launch branch never
            // writes version_code. The assets are refreshed and the current version saved, so the
            // next launch with the same version skips this block.
            if (appVersionDB != appVersionCode || appVersionDB == 0) {
                StickerAssetUtil.copyWatermark(getApplicationContext());
                FileUtil.saveArticonShareText(getString(R.string.articonShareText), SysApplication.forumId);

                prefsEditor.putInt("version_code",
                        SysApplication.getInstance().getAppVersionCode()).commit();
            }

        }
        // Runs on every launch, whichever branch was taken.
        FileUtil.deleteRecursively(new File(getCacheDir() + "/temp_stickers"));
    }
}
