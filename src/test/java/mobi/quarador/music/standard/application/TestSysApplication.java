package mobi.quarador.music.standard.application;

import mobi.quarador.music.standard.util.AccountHelper;

/**
 * The host's part under Robolectric, which takes this class in place of SysApplication: Android
 * gives every app a native library folder, which Fresco's loader reads; Robolectric leaves it unset.
 * Robolectric also keeps static fields from one test to the next while it resets preferences, so
 * the account cached from an earlier test's device is dropped, as a new process starts without it.
 */
public class TestSysApplication extends SysApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
        AccountHelper.instance = null;
        super.onCreate();
    }
}
