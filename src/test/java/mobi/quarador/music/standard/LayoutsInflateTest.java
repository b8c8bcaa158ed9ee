/*
 * Inflates every XML file in src/main/res/layout with the app's theme under a plain Application
 * and collects each failure as its layout name plus the root cause, so one assertion reports all
 * broken layouts at once. Fresco is set up by hand beforehand, since the app's own Application is
 * not used here.
 */
package mobi.quarador.music.standard;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import quarador.android.a637.R;

/** Every layout of the app inflates with the app's theme. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The native library directory is pointed at the cache directory before Fresco
        // initializes.
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath(); // the host's part
        // Fresco must be initialized before layouts that contain its drawee views can inflate.
        Fresco.initialize(app);
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(app, R.style.AppTheme));
        List<String> failed = new ArrayList<>();
        // The path is relative to the working directory, so the test must run from the module's
        // root.
        for (File file : new File("src/main/res/layout").listFiles()) {
            // The file name is the R.layout field name, e.g. activity_main.xml becomes
            // activity_main.
            String name = file.getName().replace(".xml", "");
            try {
                // Passing a parent with attachToRoot false lets the root's layout params resolve
                // without attaching the view.
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(inflater.getContext()), false);
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failed.add(name + ": " + cause);
            }
        }
        // Comparing with an empty list makes a failure print every broken layout with its cause.
        assertEquals(new ArrayList<String>(), failed);
    }
}
