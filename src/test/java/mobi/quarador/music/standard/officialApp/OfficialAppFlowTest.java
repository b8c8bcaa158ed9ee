/*
 * Walks the official app's first start, from choosing an artist to the main screen. With
 * isOfficialPackage set and no forum config, the choice screen loads a web page from the test
 * server. The test fetches that page itself, resolves its first link and reports it to the WebView
 * client as a started page, as a tap would. The download screen opened by the resulting intent is
 * then driven in a loop until it starts MainActivity. Finally the test checks the downloaded
 * config and resets it.
 */
package mobi.quarador.music.standard.officialApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import mobi.quarador.music.TestServer;
import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import quarador.android.a637.R;

/** The official app (package quarador.android.f100): the fan chooses an artist and gets that artist's app. */
@RunWith(RobolectricTestRunner.class)
public class OfficialAppFlowTest {
    static {
        TestServer.SERVER.port();
    }

    @Test
    public void theChosenArtistsConfigIsDownloadedAndTheMainScreenOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SysApplication.getInstance().isOfficialPackage = true; // as SysApplication finds for that package
        // The forum config is reset here and again at the end, so this run neither sees nor leaves
        // behind a chosen artist.
        ForumConfigManager.reset();
        OfficialChoiceArtistActivity choice = Robolectric.buildActivity(OfficialChoiceArtistActivity.class).setup().get();
        WebView page = choice.findViewById(R.id.wvChoiceArtist);
        String url = shadowOf(page).getLastLoadedUrl();
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // the fan taps the artist's link; the web view reports the page it opens
        int href = html.indexOf("href=\"") + 6;
        // Resolving against the page's own URL turns a relative link into the absolute one the web
        // view would report.
        String link = new URL(new URL(url), html.substring(href, html.indexOf('"', href))).toString();
        shadowOf(page).getWebViewClient().onPageStarted(page, link, null);

        Intent download = shadowOf(choice).getNextStartedActivity();
        OfficialDownloadActivity screen = Robolectric.buildActivity(OfficialDownloadActivity.class, download).setup().get();
        Intent main = null;
        // At most 300 passes of about 120 ms each. getNextStartedActivity stays null until the
        // download screen starts the main screen.
        for (int i = 0; i < 300 && (main = shadowOf(screen).getNextStartedActivity()) == null; i++) {
            // Robolectric records started services without running them, so each recorded intent
            // is run here through a built OfficialDownloadConfigService.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildService(OfficialDownloadConfigService.class, service).create().startCommand(0, 1);
            }
            Dialog iconChoice = ShadowDialog.getLatestDialog();
            if (iconChoice != null && iconChoice.isShowing()) iconChoice.findViewById(R.id.tvLeft).performClick(); // "Later"
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The real sleep gives the network threads time to deliver the server's answers before
            // the next pass of the looper.
            Thread.sleep(20);
        }
        assertNotNull("the main screen didn't open", main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("a637", ForumConfigManager.getOfficialAppConfig().getForumId());
        assertEquals("Mira Vale", ForumConfigManager.getOfficialAppConfig().getArtistName());
        ForumConfigManager.reset();
    }
}
