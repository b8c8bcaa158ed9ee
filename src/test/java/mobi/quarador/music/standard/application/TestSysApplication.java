package mobi.quarador.music.standard.application;

/**
 * The host's part under Robolectric, which takes this class in place of SysApplication: Android
 * gives every app a native library folder, which Fresco's loader reads; Robolectric leaves it unset.
 */
public class TestSysApplication extends SysApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
        super.onCreate();
    }
}
