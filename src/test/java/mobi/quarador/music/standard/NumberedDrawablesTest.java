package mobi.quarador.music.standard;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The code hands the image loader "drawable://<number>" URIs; each number must stay a drawable. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NumberedDrawablesTest {
    @Test
    public void numberedDrawablesLoadThroughTheImageLoader() throws Exception {
        BaseImageDownloader downloader = new BaseImageDownloader(RuntimeEnvironment.getApplication());
        for (String uri : new String[] {"drawable://2131230968", "drawable://2131230951",
                "drawable://2131231255", "drawable://2131231260"}) {
            // try-with-resources closes each stream before the next URI is opened. When
            // decodeStream returns null, the assertion fails with the URI as its message, so the
            // failure names the number that broke.
            try (InputStream in = downloader.getStream(uri, null)) {
                assertNotNull(uri, BitmapFactory.decodeStream(in));
            }
        }
    }
}
