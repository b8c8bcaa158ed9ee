/*
 * Robolectric tests drive the app's two composers: the artist's upload screen from a grid tap
 * through the camera result to a posted photo, and the main screen's camera tab for flash, a tap
 * for a photo, and a hold for a video. The camera-tab tests share onTheCameraTab, which grants
 * permissions, signs in, starts the app and touches the tab, and captureArea, which picks a touch
 * point on the camera surface. Work that runs off the main thread is awaited by pumping the main
 * looper while also sleeping in real time, because only the looper is simulated.
 */
package mobi.quarador.music.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import com.flurgle.camerakit.CameraView;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.api.LocalServerJobsTest;
import quarador.android.a637.R;

/** The artist's composer, the first one of the app's run (no cropper laid out before), and the fans' camera tab. */
@RunWith(RobolectricTestRunner.class)
public class ComposerJobsTest {
    @Test
    public void theArtistsFirstPhotoIsCroppedPostedAndListedInTheFeed() throws Exception {
        // Sign-in comes before the activity is built, so the composer starts with a signed-in
        // user.
        LocalServerJobsTest.login("+16502530001");
        // Granted before setup, so the composer already holds the camera permission when the grid
        // cell is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // setup() runs the activity through create, start and resume, so its views exist before
        // they are clicked.
        NotzzUploadActivity composer = Robolectric.buildActivity(NotzzUploadActivity.class).setup().get();
        // the grid's first cell takes a photo; the camera writes it where it is asked to
        GridView photos = composer.findViewById(R.id.photo_gridView);
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        // Robolectric records the camera intent instead of launching anything; the test plays the
        // camera's part.
        ShadowActivity.IntentForResult camera = shadowOf(composer).getNextStartedActivityForResult();
        // The photo is written as a 640x480 JPEG at quality 90 to the Uri the composer put in
        // EXTRA_OUTPUT, so a real image file exists when the result arrives.
        try (OutputStream out = composer.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK comes with a null data intent, so the composer has to read the photo from the
        // Uri it chose, not from the result.
        shadowOf(composer).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Lets the work posted by the result handler run before Done is tapped.
        ShadowLooper.idleMainLooper();
        // Done is tapped twice: first to leave the photo step, then after the caption is typed, to
        // post.
        composer.findViewById(R.id.tvDone).performClick();
        ((EditText) composer.findViewById(R.id.upload_edittext)).setText("First photo of the day");
        composer.findViewById(R.id.tvDone).performClick();
        // the upload runs on the app's threads and the local server
        for (int i = 0; i < 1000 && !composer.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // A one-element array lets the anonymous callback hand its result to the lambda, which can
        // only capture effectively final variables.
        Object[] feed = new Object[1];
        // Success and failure both fill feed[0], so the wait ends either way and a failure shows
        // up as a missing caption rather than a hang.
        ApiManager.getInstance().getPosts(0, 3, new ApiCallback() {
            @Override public void onSuccess(Object o) { feed[0] = o; }
            @Override public void onFailure(Object e) { feed[0] = e; }
        });
        AppStartTest.until(() -> feed[0] != null);
        // Serializing the response with Gson and searching for the caption keeps the check
        // independent of the response's type.
        assertTrue(new Gson().toJson(feed[0]).contains("First photo of the day"));
    }

    /** Signs in with the phone and starts the app with every permission the camera asks for, then a finger opens the camera tab. */
    private static MainActivity onTheCameraTab(String phone) throws Exception {
        // All four permissions are granted before login and start, so the camera tab finds them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocalServerJobsTest.login(phone);
        MainActivity main = AppStartTest.startFromLauncher();
        // A negative cameraPosition is read as not yet set; the tab index is used only after it
        // becomes non-negative.
        AppStartTest.until(() -> MainActivity.cameraPosition >= 0);
        VideoJobsTest.touch(main, ((ViewGroup) main.tabs).getChildAt(MainActivity.cameraPosition));
        return main;
    }

    /** A point of the camera's surface under its controls, in the window. */
    private static float[] captureArea(MainActivity main) {
        // The point is the surface's horizontal centre and 20 px above its bottom edge, in window
        // coordinates; a surface at (0, 100) sized 1080x1500 gives (540, 1580).
        View surface = main.findViewById(R.id.rlCamera);
        int[] at = new int[2];
        surface.getLocationInWindow(at);
        return new float[] {at[0] + surface.getWidth() / 2f, at[1] + surface.getHeight() - 20};
    }

    @Test
    public void aFingerOnTheCameraTabTurnsItsFlashOnAndTakesAPhotoForTheFansComposer() throws Exception {
        MainActivity main = onTheCameraTab("+15550136");
        // the camera's controls lie over the pages while its tab shows
        VideoJobsTest.touch(main, main.findViewById(R.id.btnFlash));
        // One touch on the flash button must leave the saved flash value at 1.
        assertEquals(1, CameraView.getSavedFlash(main));
        // a tap on the camera's surface under the controls
        float[] capture = captureArea(main);
        VideoJobsTest.touch(main, capture[0], capture[1]);
        // Waits until the tap has started an activity, then checks that it is the fans' composer.
        AppStartTest.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent composer = shadowOf(main).getNextStartedActivity();
        assertEquals(FanFeedUploadActivity.class.getName(), composer.getComponent().getClassName());
        // The extra defaults to false here, so only an explicit true passes.
        assertTrue(composer.getBooleanExtra("BUNDLE_IS_PHOTO", false));
    }

    /**
     * NATIVE graphics mode makes drawing into a Bitmap produce real pixels, which the colour
     * checks below read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aHoldOnTheCameraTabShowsItsProgressAndAtTheCapOpensOneComposerWithThePlayableVideo() throws Exception {
        MainActivity main = onTheCameraTab("+15550138");
        float[] capture = captureArea(main);
        long down = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the finger stays down until the matching ACTION_UP further
        // on.
        main.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, capture[0], capture[1], 0));
        // the finger stays down until the recording reaches its length cap and the composer opens
        for (long wall = System.currentTimeMillis(); shadowOf(main).peekNextStartedActivity() == null && System.currentTimeMillis() - wall < 90_000; ) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // the full arc (pink) rings the disc (blue) inside the progress view
        View progress = main.findViewById(R.id.customProgress);
        Bitmap drawn = Bitmap.createBitmap(progress.getWidth(), progress.getHeight(), Bitmap.Config.ARGB_8888);
        progress.draw(new Canvas(drawn));
        // ring is 5 dp in pixels, e.g. 10 px at density 2; the samples lie on the vertical centre
        // line at the top and bottom insets (arc colour) and at the centre (disc colour).
        int half = progress.getWidth() / 2, ring = (int) (5 * main.getResources().getDisplayMetrics().density);
        assertEquals(main.getColor(R.color.secondary_color), drawn.getPixel(half, ring));
        assertEquals(main.getColor(R.color.secondary_color), drawn.getPixel(half, progress.getHeight() - 1 - ring));
        assertEquals(main.getColor(R.color.main_color), drawn.getPixel(half, half));
        // ACTION_UP is sent only after the composer has opened, reusing the same down time, to
        // check that lifting does not start a second capture.
        main.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, capture[0], capture[1], 0));
        // About 2 s of looper time (20 x 100 ms) gives any capture triggered by the lift time to
        // start an activity.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        Intent video = shadowOf(main).getNextStartedActivity();
        // The extra defaults to true here, so an intent without it fails as if it were a photo.
        assertFalse("the composer opened on a photo", video.getBooleanExtra("BUNDLE_IS_PHOTO", true));
        assertNull("lifting the finger took a photo too", shadowOf(main).getNextStartedActivity());
        // The composer is built from the very intent the camera tab started.
        FanFeedUploadActivity composer = Robolectric.buildActivity(FanFeedUploadActivity.class, video).setup().get();
        ImageView play = composer.findViewById(R.id.ivVideoPlay);
        assertNotNull(play.getDrawable());
        VideoJobsTest.touch(composer, play);
        // The play icon turns INVISIBLE once playback starts, so a visible icon means the video
        // never began.
        assertEquals("the video didn't start", View.INVISIBLE, play.getVisibility());
    }
}
