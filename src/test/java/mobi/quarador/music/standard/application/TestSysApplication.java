package mobi.quarador.music.standard.application;

import java.lang.reflect.Field;

import mobi.quarador.music.content.ServerContentManager;
import mobi.quarador.music.playlist2.PlaylistManager;
import mobi.quarador.music.standard.util.AccountHelper;

/**
 * The host's part under Robolectric, which takes this class in place of SysApplication: Android
 * gives every app a native library folder, which Fresco's loader reads; Robolectric leaves it unset.
 * Android also starts each app in a new process, while Robolectric keeps static fields from test to
 * test (and resets preferences): the account cached from an earlier test's device and the playlist's
 * singletons, which an earlier test may have left mid-sync, start anew.
 */
public class TestSysApplication extends SysApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
        AccountHelper.instance = null;
        try {
            for (Class<?> singleton : new Class<?>[] {ServerContentManager.class, PlaylistManager.class}) {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
