/*
 * Drives the feed's video post end to end under Robolectric against the local test server. The
 * test signs in by phone and starts from the launcher, scrolls the feed until the row captioned
 * "Tour teaser" is attached, and taps its thumbnail to open CommentActivity with window focus. The
 * helpers search view trees depth-first for a row, a play button or visible text. touch sends a
 * down and an up event through the activity, so hit testing and focus go through the window as a
 * finger's would. One test sends a comment and checks it appears under the video; the other plays
 * the clip and checks its position and the rewind at its end.
 */
package mobi.quarador.music.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import mobi.quarador.music.TestServer;
import mobi.quarador.music.api.LocalServerJobsTest;
import quarador.android.a637.R;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    static {
        // Reading the port forces TestServer's SERVER field to be initialized when this class
        // loads, before any test asks the server for anything.
        TestServer.SERVER.port();
    }

    private static View rowCaptioned(RecyclerView feed, String caption) {
        // Only rows the RecyclerView has attached are searched, so a row scrolled out of the
        // laid-out window gives null and the caller has to scroll.
        for (int i = 0; i < feed.getChildCount(); i++) {
            TextView text = feed.getChildAt(i).findViewById(R.id.caption);
            if (text != null && text.getText().toString().contains(caption)) {
                return feed.getChildAt(i);
            }
        }
        return null;
    }

    private static ImageButton playButton(View view) {
        if (view instanceof ImageButton) {
            return (ImageButton) view;
        }
        // The loop condition fails at once for a view that is not a ViewGroup. A plain view that
        // is not an ImageButton therefore gives null, and the first ImageButton in child order
        // wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageButton found = playButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Signs in, finds the feed's video post and opens its page by its picture. */
    private static CommentActivity openTheVideoPostsPage(String phone) throws Exception {
        LocalServerJobsTest.login(phone);
        MainActivity main = AppStartTest.startFromLauncher();
        RecyclerView feed = main.findViewById(R.id.list_view);
        // A one-element array, because the lambda can only capture an effectively final local; it
        // carries the found row out of the condition passed to until.
        View[] row = new View[1];
        AppStartTest.until(() -> {
            row[0] = rowCaptioned(feed, "Tour teaser");
            if (row[0] == null) {
                // Each miss scrolls the feed 400 px, so the RecyclerView lays out further rows
                // before the condition is checked again.
                feed.scrollBy(0, 400);
            }
            return row[0] != null;
        });
        row[0].findViewById(R.id.video_thumbnail).performClick();
        // the page's window takes the focus as it shows, as on a device
        return Robolectric.buildActivity(CommentActivity.class, AppStartTest.next(main)).setup()
                .windowFocusChanged(true).get();
    }

    /** A row the list lays out (under the video) shows the text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            // isShown and a height above 0 require the text to be laid out and visible. Text that
            // is only bound into an unmeasured row does not count.
            return view.isShown() && view.getHeight() > 0 && ((TextView) view).getText().toString().contains(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** A finger on the view's centre, through the page's window. */
    public static void touch(Activity page, View view) {
        // Lets 100 ms of the main looper run first, so pending layout settles before the view's
        // window location is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre point, e.g. a 200 x 80 view at (10, 300) in the window is touched at (110,
        // 340).
        touch(page, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger on the point (x, y) of the page's window. */
    static void touch(Activity page, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and point, which the window treats as a tap. Idling the
        // looper afterwards runs any click handlers the tap posted.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theVideoPostsPageListsItsCaptionAndACommentSentThereUnderTheVideo() throws Exception {
        CommentActivity page = openTheVideoPostsPage("+15550122");
        RecyclerView list = page.findViewById(R.id.comment_recyclerview);
        EditText box = page.findViewById(R.id.comment_editText);
        // with the list laid out under the video, a finger reaches the comment bar under it
        AppStartTest.until(() -> shows(list, "Tour teaser"));
        // Child 0 is the caption row; its sticker view must stay hidden when the post has no
        // sticker.
        assertFalse("an empty sticker area under the caption", list.getChildAt(0).findViewById(R.id.comment_articon).isShown());
        touch(page, box);
        assertTrue(box.hasFocus());
        // With an empty box the send button is not shown. The button is only touched at 152, after
        // text is set.
        assertFalse("send shows beside the sticker on an empty box", page.findViewById(R.id.send_button).isShown());
        box.setText("Seen under the video");
        touch(page, page.findViewById(R.id.send_button));
        AppStartTest.until(() -> shows(list, "Seen under the video"));
        // Scrolls back to the top, so the caption row must be laid out again after the new comment
        // was added.
        list.scrollToPosition(0);
        AppStartTest.until(() -> shows(list, "Tour teaser"));
    }

    @Test
    public void theFeedsVideoPlaysOnItsPageToItsEnd() throws Exception {
        CommentActivity page = openTheVideoPostsPage("+15550142");
        // the served clip's length, as its header gives it
        AppStartTest.until(() -> page.videoView.getDuration() == 5000);
        playButton(page.videoView).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second of looper time after play moves the Robolectric player to position 1000.
        assertEquals(1000, page.videoView.getCurrentPosition());
        // at its end the page rewinds it and waits
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(page.videoView.isPlaying());
        assertEquals(0, page.videoView.getCurrentPosition());
    }
}
