package mobi.quarador.music.standard.application;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import mobi.quarador.music.content.ServerContentManager;
import mobi.quarador.music.playlist2.PlaylistManager;
import mobi.quarador.music.standard.service.MusicService;
import mobi.quarador.music.standard.spotify.SpotifyController;
import mobi.quarador.music.standard.util.AccountHelper;
import mobi.quarador.music.standard.util.MusicPlayer;

import butterknife.internal.DebouncingOnClickListener;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric, which takes this class in place of SysApplication: Android
 * gives every app a native library folder, which Fresco's loader reads; Robolectric leaves it unset.
 * Fresco's image pipeline keeps images in memory that its native library (libimagepipeline.so)
 * holds, which a device has and this JVM hasn't: the host starts Fresco again after the app has,
 * with native code off, so that images are kept in Java buffers and decoded by BitmapFactory.
 * Android also starts each app in a new process, while Robolectric keeps static fields from test to
 * test (and resets preferences): the account cached from an earlier test's device, the playlist's
 * singletons, which an earlier test may have left mid-sync, the players, which it may have left
 * playing, the event bus, which still holds the screens and services of earlier tests as
 * subscribers, and Butter Knife's switch that holds taps until the looper has run, start anew.
 * Retrofit answers on the main thread on Android; here it would answer on OkHttp's threads.
 * And Android's media player reads the media it is given, while Robolectric's must be told each source's length: the host
 * reads it from the WAV header of the file or URL, and a source that is no WAV fails as it would.
 */
public class TestSysApplication extends SysApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
        AccountHelper.instance = null;
        try {
            for (Class<?> singleton : new Class<?>[] {ServerContentManager.class, PlaylistManager.class,
                    MusicPlayer.class, SpotifyController.class}) {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Field player = MusicService.class.getDeclaredField("currentPlayer");
            player.setAccessible(true);
            player.set(null, MusicService.PlayerType.NONE);
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            // Butter Knife takes no tap until the runnable a tap posts has run, which an earlier
            // test may have dropped with its looper
            Field taps = DebouncingOnClickListener.class.getDeclaredField("enabled");
            taps.setAccessible(true);
            taps.set(null, true);
            // Retrofit calls back on the main looper when it takes the VM for Android's, by its name,
            // once: the host names it so while Retrofit looks, and to no other library that reads it
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform");
            } finally {
                System.setProperty("java.vm.name", vm);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(TestSysApplication::wavInfo);
        super.onCreate();
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true).build());
    }

    private static ShadowMediaPlayer.MediaInfo wavInfo(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            Uri uri = Uri.parse((String) field.get(source));
            byte[] header = new byte[44];
            try (InputStream in = uri.getScheme() != null && uri.getScheme().startsWith("http")
                    ? new URL(uri.toString()).openStream() : new FileInputStream(uri.getPath())) {
                new DataInputStream(in).readFully(header);
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (!new String(header, 0, 4).equals("RIFF") || !new String(header, 8, 4).equals("WAVE")) {
                return null;
            }
            // the data chunk's size over the byte rate
            return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
