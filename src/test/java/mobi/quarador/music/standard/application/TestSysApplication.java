package mobi.quarador.music.standard.application;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.pubnub.api.PubNub;

import mobi.quarador.music.articon.RealTimeMessageUtil;
import mobi.quarador.music.content.ServerContentManager;
import mobi.quarador.music.playlist2.PlaylistManager;
import mobi.quarador.music.standard.service.MusicService;
import mobi.quarador.music.standard.spotify.SpotifyController;
import mobi.quarador.music.standard.util.AccountHelper;
import mobi.quarador.music.standard.util.MusicPlayer;

import butterknife.internal.DebouncingOnClickListener;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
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
 * playing, the real-time client, which would hand an earlier test's notices to this app, the event
 * bus, which still holds the screens and services of earlier tests as subscribers, and Butter Knife's switch that holds taps until the looper has run, start anew.
 * Retrofit answers on the main thread on Android; here it would answer on OkHttp's threads.
 * And Android's media player and metadata retriever read the media they are given, while Robolectric's must be
 * told each source's length: the host reads it from the WAV or MP4 header of the file or URL (lengthMs, which
 * ShadowMediaLength answers the retriever with), and a source that is neither fails as it would; a video's
 * frame size the player answers from its MP4 track header (frameSize, ShadowVideoSize); a served (http)
 * source is prepared after a load's while (800 ms), as a device loads it, a file at once. A device's
 * shared (external) storage is mounted; Robolectric's starts unmounted.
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
            // the real-time client of an earlier test's app would hand its notices to this one
            Field pubNub = RealTimeMessageUtil.class.getDeclaredField("pubNub");
            pubNub.setAccessible(true);
            if (pubNub.get(null) != null) {
                ((PubNub) pubNub.get(null)).unsubscribeAll();
            }
            pubNub.set(null, null);
            Field listener = RealTimeMessageUtil.class.getDeclaredField("listener");
            listener.setAccessible(true);
            listener.set(null, null);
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
        // a device takes a while to load a served (http) source before it is prepared; a file is at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Integer length = lengthMs(source);
            return length == null ? null : new ShadowMediaPlayer.MediaInfo(length, location(source).startsWith("http") ? 800 : 0);
        });
        // a device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true).build());
    }

    /** Where the media a player or retriever is given lies: a path or URI. */
    static String location(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The length in ms of the media a player or retriever is given, as its header tells it: a WAV's
     * data size over its byte rate, an MP4's movie header (mvhd) duration over its timescale; null
     * for media that is neither or can't be read.
     */
    static Integer lengthMs(DataSource source) {
        try {
            try (InputStream in = open(source)) {
                DataInputStream data = new DataInputStream(in);
                byte[] header = new byte[44];
                data.readFully(header, 0, 12);
                if (new String(header, 0, 4).equals("RIFF") && new String(header, 8, 4).equals("WAVE")) {
                    data.readFully(header, 12, 32);
                    ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    return (int) (wav.getInt(40) * 1000L / wav.getInt(28));
                }
                if (!new String(header, 4, 4).equals("ftyp")) {
                    return null;
                }
                data.skipNBytes(ByteBuffer.wrap(header).getInt() - 12);
                into(data, "mvhd");
                int version = data.readInt() >>> 24;
                data.skipNBytes(version == 1 ? 16 : 8);
                long timescale = data.readInt() & 0xffffffffL;
                long duration = version == 1 ? data.readLong() : data.readInt() & 0xffffffffL;
                return (int) (duration * 1000 / timescale);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The frame size of the video a player is given, as a device's player reads it: the width and
     * height of the MP4's track header (tkhd); null for media without one.
     */
    static int[] frameSize(DataSource source) {
        try (DataInputStream data = new DataInputStream(open(source))) {
            data.skipNBytes(data.readInt() - 4); // ftyp
            into(data, "tkhd");
            // times, track id and duration, then layer, group, volume and matrix
            data.skipNBytes((data.readInt() >>> 24 == 1 ? 32 : 20) + 52);
            return new int[] {data.readInt() >>> 16, data.readInt() >>> 16};
        } catch (Exception e) {
            return null;
        }
    }

    private static InputStream open(DataSource source) throws Exception {
        Uri uri = Uri.parse(location(source));
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        return scheme.startsWith("http") ? new URL(uri.toString()).openStream()
                : scheme.equals("content") ? RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)
                : new FileInputStream(uri.getPath());
    }

    /** Reads an MP4's boxes, into the movie (moov) and its tracks (trak), to the header of the box named. */
    private static void into(DataInputStream data, String box) throws Exception {
        for (;;) {
            int size = data.readInt();
            String type = new String(data.readNBytes(4));
            if (type.equals(box)) {
                return;
            } else if (!type.equals("moov") && !type.equals("trak")) {
                data.skipNBytes(size - 8);
            }
        }
    }
}
