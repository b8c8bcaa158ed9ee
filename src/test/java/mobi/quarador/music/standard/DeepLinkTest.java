/*
 * Robolectric tests follow a link or a push from the splash screen through the main screen's
 * sign-in step to the page the link names, open a post's pages from its id alone, and check how
 * DeepLinkParser maps link paths to page kinds. next pumps services and the looper until an
 * activity starts another, then returns that intent; openAfterSignIn chains splash, main and
 * login, then runs the pending sign-in success so the main screen goes on to the page. The static
 * block initializes the shared TestServer before any test.
 */
package mobi.quarador.music.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.TimeUnit;

import mobi.quarador.music.TestServer;
import mobi.quarador.music.api.LocalServerJobsTest;
import mobi.quarador.music.api.LoginActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.service.MyFirebaseMessagingService;
import mobi.quarador.music.standard.util.deeplink.DeepLinkParser;
import mobi.quarador.music.content.PageType.PageKind;
import mobi.quarador.music.standard.util.reminder.SplashActivity;
import quarador.android.a637.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A link opens the app on the screen it names. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    static {
        // Referencing SERVER forces TestServer's static initialization before any test runs.
        TestServer.SERVER.port();
    }

    /** Runs the activity until it starts another one, as Android would, and returns that intent. */
    private static Intent next(Activity activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Up to 100 rounds of 100 ms looper time plus 20 ms real sleep, running started services
        // in each round, until the activity has started something.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            AppStartTest.runStartedServices(app);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // getNextStartedActivity consumes the intent, so the next call on the same activity sees
        // only what is started after it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        return next;
    }

    /** Starts the splash with the intent, as a guest: the main screen asks for sign-in, then opens the page. */
    private static Intent openAfterSignIn(Intent splash) throws Exception {
        // The splash must hand off to MainActivity, which is then built from that exact intent.
        Intent main = next(Robolectric.buildActivity(SplashActivity.class, splash).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // As a guest, the main screen's first start is the login screen.
        assertEquals(LoginActivity.class.getName(), next(mainActivity).getComponent().getClassName());
        // Runs the action the main screen left pending for sign-in, after which it starts the
        // linked page.
        SysApplication.getInstance().runPendingLoginSuccess();
        return next(mainActivity);
    }

    @Test
    public void aCommentLinkAsksAGuestToSignInThenOpensThePostsComments() throws Exception {
        // The query input=true is expected to reach the comment screen as isPopupKeyboard.
        Intent comments = openAfterSignIn(new Intent(Intent.ACTION_VIEW, Uri.parse("esc://a637/feed/101/comment?input=true")));
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        // postId is read as a long; the default 0 would fail the check if the extra were missing.
        assertEquals(101, comments.getLongExtra("postId", 0));
        assertTrue(comments.getBooleanExtra("isPopupKeyboard", false));
    }

    /** A link or a notice opens the page before any feed has listed the post: it sets itself up from the fetched post. */
    @Test
    public void aPostsPageOpenedByItsIdAloneShowsThePost() throws Exception {
        LocalServerJobsTest.login("+15550130");
        // The intent carries only the post's id, so the page must fetch the post before its list
        // can fill.
        Intent page = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("postId", 101L);
        RecyclerView list = Robolectric.buildActivity(CommentActivity.class, page).setup().get().findViewById(R.id.comment_recyclerview);
        AppStartTest.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void aPushPostsANotificationWhoseTapOpensThePostItNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle push = new Bundle();
        // The sender field is set to the app's project number string.
        push.putString("from", app.getString(R.string.Google_Project_Number));
        push.putString("id", "77");
        // The meta JSON holds the title, the text and the link; its "context" value must become
        // the notification's content text.
        push.putString("meta", "{\"title\":\"Mira\",\"context\":\"New photo\",\"deeplink\":\"esc://a637/feed/101\"}");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        // The first posted notification is the one the push produced.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("New photo", shadowOf(posted).getContentText());
        // The intent saved inside the notification's PendingIntent goes through the same splash
        // and sign-in path as a link.
        Intent post = openAfterSignIn(shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals(NotzzSinglePageActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(101, post.getLongExtra("postId", 0));
    }

    /** A top fan on the post's page opens the comment box addressed to that fan (Ana leads post 101's). */
    @Test
    public void aTopFanOnThePostsPageOpensACommentAddressedToThatFan() throws Exception {
        LocalServerJobsTest.login("+15550139");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotzzSinglePageActivity.class).putExtra("postId", 101L);
        NotzzSinglePageActivity page = Robolectric.buildActivity(NotzzSinglePageActivity.class, intent).setup().get();
        ViewGroup fans = page.findViewById(R.id.starboard);
        // More than one child means the fan board has been filled from the server.
        AppStartTest.until(() -> fans.getChildCount() > 1);
        fans.getChildAt(0).performClick();
        // The started comment screen must carry the tapped fan's user id, 2, as mentionUserId.
        assertEquals(2, shadowOf(page).getNextStartedActivity().getLongExtra("mentionUserId", 0));
    }

    @Test
    public void theDeepestSegmentPicksThePage() {
        // The deepest recognized segment decides: feed alone lists posts, an id opens one post (a
        // trailing "?" changes nothing), a comment id opens the reply, a fanfeed link has its own
        // kind, another app's path gives NONE and an https link goes to the browser.
        assertEquals(PageKind.FEED_LIST_PAGE, DeepLinkParser.parse("esc://a637/feed").page);
        assertEquals(PageKind.SINGLE_PAGE, DeepLinkParser.parse("esc://a637/feed/101").page);
        assertEquals(PageKind.SINGLE_PAGE, DeepLinkParser.parse("esc://a637/feed/101?").page);
        assertEquals(PageKind.REPLY_PAGE, DeepLinkParser.parse("esc://a637/feed/101/comment/7").page);
        assertEquals(PageKind.FANFEED_COMMENT_PAGE, DeepLinkParser.parse("escapex://fanfeed/a637/1/post/55/comment").page);
        assertEquals(PageKind.NONE, DeepLinkParser.parse("esc://another/feed/101").page);
        assertEquals(PageKind.BROWSER, DeepLinkParser.parse("https://example.com/x").page);
    }
}
