package mobi.quarador.music.standard;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import quarador.android.a637.R;

/** Every layout inflates with the app's theme, but those whose view classes are not built yet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {
    /** Layouts that wait for a view class not yet in the build. */
    private static final List<String> WAITING = Arrays.asList(
            "activity_main", "activity_avatar_crop", "fanfeed_preview", "notzz_upload",
            "exomedia_default_exo_texture_video_view", "feed_fragment");

    @Test
    public void everyLayoutInflates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath(); // the host's part
        Fresco.initialize(app);
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(app, R.style.AppTheme));
        List<String> failed = new ArrayList<>();
        for (File file : new File("src/main/res/layout").listFiles()) {
            String name = file.getName().replace(".xml", "");
            if (WAITING.contains(name)) continue;
            try {
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(inflater.getContext()), false);
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failed.add(name + ": " + cause);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
