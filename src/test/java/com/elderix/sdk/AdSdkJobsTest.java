/*
 * Drives the ad SDK the way a publisher app would, under Robolectric, with the local test server
 * in the same process, and checks both the callbacks the app hears and the requests the server
 * records. Every test first waits in the @Before method for the SDK's shared singleton to finish
 * its config run, then polls through await, which turns the main looper and sleeps so the SDK's
 * threads and the server can progress. Callbacks are gathered as ';'-separated strings in
 * StringBuilders and compared whole, so an extra, missing or reordered callback fails the
 * assertion. Server traffic is read from ServerState.adSdkReceived as request lines such as "GET
 * /sdk/track/impression?ad=101".
 */
package com.elderix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.vast.VastAd;
import com.elderix.sdk.vast.VastParser;
import com.torrobex.sdk.ADEventListener;
import com.torrobex.sdk.Ad;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.InStreamAd;
import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.InterstitialAdActivity;
import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.RewardedVideoAd;
import com.torrobex.sdk.__AdListener;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mobi.quarador.music.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.ServerState;

/** The ad SDK's jobs as a publisher app calls them, against the local server in-process. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkJobsTest {
    /**
     * Sets up the device state the SDK looks at, then blocks until the SDK's start-up work has
     * settled.
     */
    @Before
    public void aDeviceUpForAWhileWithFreeSpaceAndTheSdkLoaded() throws Exception {
        // Reading TestServer.SERVER runs TestServer's class initialization, if not yet done,
        // before the SDK is created below; the returned port itself is discarded.
        TestServer.SERVER.port();
        // The SDK fetches its config at most once a minute of uptime, and keeps 300 MB free.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // Registers the root path with 1 << 20 = 1,048,576 blocks as total, free and available
        // alike, so the whole filesystem reports as free.
        ShadowStatFs.registerStats(new File("/"), 1 << 20, 1 << 20, 1 << 20);
        // The SDK lives on from test to test while Robolectric resets the clock and drops what its
        // threads posted between them, so each test starts once the SDK's config run, with the
        // first ad-list load in it, has ended.
        AdSdk sdk = AdSdk.getInstance(RuntimeEnvironment.getApplication());
        // All three must hold at once: readiness alone does not mean the request limiter's update
        // or the ad profile cache's load have ended. Setup fails here if they have not all settled
        // within await's bound.
        assertTrue(await(() -> sdk.isSdkReady() && !sdk.adEngine.requestLimiter.isUpdating() && !sdk.adEngine.adProfileCache.hasPendingLoad()));
    }

    /** Turns the main looper and moves its clock until done holds, while the SDK's threads and the server work. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds; each advances the main looper's clock by 20 ms and sleeps 20 ms of
        // real time, so a wait is bounded by about 30 000 ms of looper time and 30 s of wall time.
        // The condition is checked before each round, so one that already holds costs no round.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            // Runs the main-looper tasks due within the next 20 ms, including delayed ones posted
            // from the SDK's threads.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // A real sleep, because the SDK's worker threads and the in-process server run on real
            // time, not on the shadow clock.
            Thread.sleep(20);
        }
        // Checks once more after the loop, so the caller's assertTrue gets false only when the
        // condition still fails after the last round.
        return done.getAsBoolean();
    }

    @Test
    public void bootstrapFetchesTheServingConfigGetsReadyAndUploadsItsRegistration() throws Exception {
        AdSdk sdk = AdSdk.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(await(sdk::isSdkReady));
        List<String> received = ServerState.adSdkReceived(TestServer.SERVER);
        // The request-line prefix and the REGISTER body text must both be in the same received
        // entry; the list is read again on each await round.
        assertTrue(await(() -> received.stream().anyMatch(r -> r.startsWith("POST /sdk/events ") && r.contains("\"event\":\"REGISTER\""))));
    }

    @Test
    public void activitySessionReportsItsOpenAndItsCloseTwoSecondsAfterTheLastPause() throws Exception {
        AdSdk sdk = AdSdk.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(await(sdk::isSdkReady));
        List<String> received = ServerState.adSdkReceived(TestServer.SERVER);
        // Counts what the server already holds so that events() below looks only at requests made
        // after this point, not at earlier tests' uploads.
        int before = received.size();
        sdk.onResume();
        assertTrue(await(() -> events(received, before).contains("\"event\":\"OPEN\"")));
        sdk.onPause();
        // One second of looper time after the pause: CLOSE must not have gone out yet, since it is
        // due two seconds after the last pause.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Checked without await, so no further looper time passes before the check.
        assertFalse(events(received, before).contains("\"event\":\"CLOSE\""));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The second idle brings the total to two seconds after onPause, so the close may now go
        // out; await gives the upload time to reach the server.
        assertTrue(await(() -> events(received, before).contains("\"event\":\"CLOSE\"")));
    }

    /** The event uploads the server received after the first skip entries. */
    private static String events(List<String> received, int skip) {
        // subList(skip, size) drops the first skip entries and throws if skip exceeds the list's
        // size; for example skip 3 of 5 entries leaves entries 3 and 4. The matching entries are
        // joined with newlines so one contains() call tests all of them.
        return String.join("\n", received.subList(skip, received.size()).stream()
                .filter(r -> r.startsWith("POST /sdk/events ")).toArray(String[]::new));
    }

    /** The centre pixel's colour of the first image shown under root, or 0. */
    private static int shownColor(View root) {
        // Only an ImageView holding a BitmapDrawable counts; its centre is taken, e.g. pixel (50,
        // 30) for a 100 x 60 bitmap.
        if (root instanceof ImageView && ((ImageView) root).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) root).getDrawable()).getBitmap();
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
        // Depth-first, children in order; a ViewGroup without children, and any other non-image
        // view, fall through to 0.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            int color = shownColor(((ViewGroup) root).getChildAt(i));
            // A centre pixel of 0, fully transparent black, counts as nothing shown and the search
            // goes on to the next child.
            if (color != 0) return color;
        }
        return 0;
    }

    @Test
    public void interstitialLoadsTheSeededAdShowsItsImagePingsItsImpressionAndClosesOnBack() throws Exception {
        assertTrue(await(AdSdk.getInstance(RuntimeEnvironment.getApplication())::isSdkReady));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // heard collects the ad's own listener callbacks and sdkHeard those of the app-wide event
        // listener, so the two sequences are checked apart.
        StringBuilder heard = new StringBuilder();
        StringBuilder sdkHeard = new StringBuilder();
        ADEventListener events = new ADEventListener() {
            @Override public void onAdImpression(String adId) { sdkHeard.append("impression ").append(adId).append(';'); }
            @Override public void onAdClick(String adId, String data) { sdkHeard.append("click ").append(adId).append(';'); }
        };
        I2WAPI.setEventListener(activity, events);
        InterstitialAd ad = new InterstitialAd(activity, "interstitial");
        ad.setAdListener(new InterstitialAd.InterstitialAdListener() {
            @Override public void onError(Ad a, AdError error) { heard.append("error ").append(error).append(';'); }
            @Override public void onAdLoaded(Ad a) { heard.append("loaded;"); }
            @Override public void onInterstitialDisplayed(Ad a) { heard.append("displayed;"); }
            @Override public void onInterstitialDismissed(Ad a) { heard.append("dismissed;"); }
            @Override public void onAdClicked(Ad a) { }
            @Override public void onAdImpression(Ad a) { heard.append("impression;"); }
            @Override public void onAdMute(Ad a) { }
            @Override public void onAdUnmute(Ad a) { }
            @Override public void onVideoStart(Ad a) { }
            @Override public void onVideoEnd(Ad a) { }
            @Override public void onVideoProgress(Ad a, int progress, int duration) { }
        });
        ad.loadAd(20000);
        // Waits for the first callback of any kind, then requires it to be exactly the load, so an
        // error shows its text in the failure.
        assertTrue(await(() -> heard.length() > 0));
        assertEquals("loaded;", heard.toString());
        // the request's stats (its token and result) go out in its AD_REQUEST event
        List<String> sent = ServerState.adSdkReceived(TestServer.SERVER);
        // Each received entry is split into lines, so both substrings must be on one line, that is
        // in one event rather than spread across an upload.
        assertTrue(await(() -> sent.stream().flatMap(r -> Arrays.stream(r.split("\n")))
                .anyMatch(line -> line.contains("\"event\":\"AD_REQUEST\"") && line.contains("\"results\":{\""))));

        ad.show();
        // Robolectric records the start instead of launching the screen; the test builds the
        // screen itself from the recorded intent.
        Intent shown = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), shown.getComponent().getClassName());
        // setup() drives the ad screen through create, start and resume, as Android would on a
        // real launch.
        ActivityController<InterstitialAdActivity> screen = Robolectric.buildActivity(InterstitialAdActivity.class, shown).setup();
        List<String> received = ServerState.adSdkReceived(TestServer.SERVER);
        assertTrue(await(() -> received.contains("GET /sdk/track/impression?ad=101")));
        // The exact string also fixes the order: the impression is heard before displayed, and
        // nothing else in between.
        assertEquals("loaded;impression;displayed;", heard.toString());
        // Exactly one impression for ad 101 may reach the app-wide listener; a second one would
        // break the equality.
        assertTrue(await(() -> sdkHeard.toString().equals("impression 101;")));
        // the creative drawn is the seeded post1.png
        assertTrue(await(() -> shownColor(screen.get().getWindow().getDecorView()) == 0xffe0a030));
        // back closes the ad; Android then destroys the finishing screen
        screen.get().onBackPressed();
        // onBackPressed only marks the screen as finishing.
        assertTrue(screen.get().isFinishing());
        // Robolectric does not run the rest of the lifecycle by itself, so the screen is stepped
        // down to destroy before the dismissal is awaited.
        screen.pause().stop().destroy();
        assertTrue(await(() -> heard.indexOf("dismissed;") >= 0));
        assertEquals("loaded;impression;displayed;dismissed;", heard.toString());
    }

    @Test
    public void rewardedVideoLoadsThroughThePublishersCustomEventAndEndsInOnRewarded() throws Exception {
        assertTrue(await(AdSdk.getInstance(RuntimeEnvironment.getApplication())::isSdkReady));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StringBuilder heard = new StringBuilder();
        RewardedVideoAd ad = new RewardedVideoAd(activity, "rewarded");
        ad.setAdListener(new RewardedVideoAd.RewardedVideoAdListener() {
            @Override public void onError(Ad a, AdError error) { heard.append("error ").append(error).append(';'); }
            @Override public void onAdLoaded(Ad a) { heard.append("loaded;"); }
            @Override public void onRewarded(Ad a) { heard.append("rewarded;"); }
            @Override public void onRewardedVideoDisplayed(Ad a) { }
            @Override public void onRewardedVideoDismissed(Ad a) { }
            @Override public void onAdClicked(Ad a) { }
            @Override public void onAdImpression(Ad a) { }
            @Override public void onAdMute(Ad a) { }
            @Override public void onAdUnmute(Ad a) { }
            @Override public void onVideoStart(Ad a) { }
            @Override public void onVideoProgress(Ad a, int progress, int duration) { }
            @Override public void onVideoEnd(Ad a) { }
        });
        // the mediation unit's custom event (AdSdkExample.HouseRewardedVideo) fills the placement
        ad.loadAd(20000);
        // Waits for the first callback, then requires it to be the load, so an error from the
        // custom event's mediation shows in the failure.
        assertTrue(await(() -> heard.length() > 0));
        assertEquals("loaded;", heard.toString());
        // show() reaches HouseRewardedVideo.show(), which reports shown, impression, start, end,
        // reward and dismissal to its listener in one go.
        ad.show();
        assertTrue(await(() -> heard.indexOf("rewarded;") >= 0));
        // Exactly one reward and no error; the listener's other callbacks append nothing.
        assertEquals("loaded;rewarded;", heard.toString());
    }

    @Test
    public void nativeAdLoadsItsTextsShowsItsCardReportsItsImpressionAndATap() throws Exception {
        assertTrue(await(AdSdk.getInstance(RuntimeEnvironment.getApplication())::isSdkReady));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RequestInfo request = new RequestInfo();
        request.setPlacement("native");
        request.setTimeout(20000);
        StringBuilder heard = new StringBuilder();
        StringBuilder sdkHeard = new StringBuilder();
        ADEventListener events = new ADEventListener() {
            @Override public void onAdImpression(String adId) { sdkHeard.append("impression ").append(adId).append(';'); }
            @Override public void onAdClick(String adId, String data) { sdkHeard.append("click ").append(adId).append(' ').append(data).append(';'); }
        };
        I2WAPI.setEventListener(activity, events);
        NativeAdImpl ad = new NativeAdImpl(activity, request);
        ad.setAdListener(new __AdListener() {
            @Override public void onAdLoaded() { heard.append("loaded;"); }
            @Override public void onError(AdError error) { heard.append("error ").append(error).append(';'); }
            @Override public void onAdClicked() { heard.append("clicked;"); }
            @Override public void onAdImpression() { }
            @Override public void onAdMute() { }
            @Override public void onAdUnmute() { }
            @Override public void onVideoStart() { }
            @Override public void onVideoEnd() { }
            @Override public void onVideoProgress(int progress, int duration) { }
            @Override public void onAdDismiss() { }
        });
        // Starts the load with the same request the ad was built with.
        ad.reloadAd(request);
        assertTrue(await(() -> heard.length() > 0));
        assertEquals("loaded;", heard.toString());
        assertEquals("Paper Boats, the new single", ad.getTitle());
        assertEquals("Listen", ad.getCallToAction());
        // After the load the icon must already exist as a file at its path.
        assertTrue(new File(ad.getIcon().path).isFile());

        LinearLayout card = new LinearLayout(activity);
        activity.setContentView(card);
        RelativeLayout media = new RelativeLayout(activity);
        card.addView(media, 300, 200);
        NativeAdImpl.NativeAdMediaView mediaView = new NativeAdImpl.NativeAdMediaView(activity, media, null);
        mediaView.setNativeAd(ad);
        ad.registerView(card);
        // setNativeAd and registerView must have put the ad's media into the layout already,
        // before any looper turn.
        assertTrue(media.getChildCount() > 0);
        // on screen: the card shows the seeded post2.png and the server hears the impression
        mediaView.resume();
        List<String> received = ServerState.adSdkReceived(TestServer.SERVER);
        assertTrue(await(() -> received.contains("GET /sdk/track/impression?ad=103")));
        assertTrue(await(() -> shownColor(media) == 0xff6a4c93));
        long now = SystemClock.uptimeMillis();
        // A DOWN and, 50 ms later, an UP at the same point (50, 50), inside the 300 x 200 media
        // area at the card's start, together make a tap on the registered card.
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        // The click ping carries the ad id followed by a device parameter, so only the prefix is
        // matched.
        assertTrue(await(() -> received.stream().anyMatch(r -> r.startsWith("GET /sdk/track/click?ad=103&device="))));
        assertTrue(heard.toString().contains("clicked;"));
        // The app-wide listener must hear the impression, then the click with its data, each
        // exactly once.
        assertTrue(await(() -> sdkHeard.toString().equals("impression 103;click 103 paper-boats;")));
    }

    @Test
    public void inStreamPlaysItsPrerollThenAtTwentySecondsItsMidrollEachPingingItsImpression() throws Exception {
        AdSdk sdk = AdSdk.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(await(sdk::isSdkReady));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RequestInfo request = new RequestInfo();
        request.setPlacement("instream");
        // Preloads the placement so the in-stream ad can start from an ad that is already ready.
        sdk.preload(new RequestInfo[]{request});
        assertTrue(await(() -> I2WAPI.hasReadyAd(activity, request)));

        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        StringBuilder heard = new StringBuilder();
        // A one-element array lets the anonymous progress provider read the position that the loop
        // further down moves.
        long[] position = {0};
        InStreamAd ad = new InStreamAd(activity, null, container, request);
        ad.setAdListener(new InStreamAd.InStreamAdListener() {
            @Override public void onRequestContentPause(InStreamAd a, int podType, long cuePoint) {
                heard.append("pause at ").append(cuePoint).append(';');
                // Plays the ad straight from the pause request, as a content player would once it
                // has paused.
                a.play();
            }
            @Override public void onRequestContentResume(InStreamAd a, long time) { heard.append("resume;"); }
            @Override public void onAdError(InStreamAd a, AdError error) { heard.append("error ").append(error).append(';'); }
            @Override public void onAdClicked(InStreamAd a) { }
            @Override public void onAdImpression(InStreamAd a) { heard.append("impression;"); }
            @Override public void onAdMute(InStreamAd a) { }
            @Override public void onAdUnmute(InStreamAd a) { }
            @Override public void onVideoStart(InStreamAd a) { }
            @Override public void onVideoEnd(InStreamAd a) { }
            @Override public void onProgress(InStreamAd a, long total, long current) { }
            @Override public void onCuePointsReady(InStreamAd a) { heard.append("cue points ").append(a.getCuePoints()).append(';'); }
        });
        ad.setContentProgressProvider(new InStreamAd.CEContentProgressProvider() {
            @Override public long getContentCurrentPosition() { return position[0]; }
            // Content is 60 000 ms long, so the cue points 0 and 20000 both lie within it.
            @Override public long getContentTotalDuration() { return 60000; }
            @Override public boolean isContentPlayerReady() { return true; }
        });
        Button skip = new Button(activity);
        // Clicking this button later dismisses the playing ad.
        ad.registerViewForDismiss(skip);
        ad.startAutoRequestAd();
        // Ends on the first impression or on any error, so a failure shows the whole heard string
        // in the next assertion.
        assertTrue(await(() -> heard.indexOf("impression;") >= 0 || heard.indexOf("error") >= 0));
        // The pre-roll at cue 0 has been paused for and played; the mid-roll at 20000 has not been
        // reached yet.
        assertEquals("cue points [0, 20000];pause at 0;impression;", heard.toString());
        assertTrue(container.getChildCount() > 0);
        List<String> received = ServerState.adSdkReceived(TestServer.SERVER);
        assertTrue(await(() -> received.contains("GET /sdk/track/impression?ad=104")));

        // the impression preloads the placement's next ad; the viewer skips the pre-roll and the
        // content plays on to the mid-roll's cue point
        assertTrue(await(() -> I2WAPI.hasReadyAd(activity, request)));
        // Dismissing the pre-roll is what yields the resume callback.
        skip.performClick();
        // Twenty steps from 1000 to 20000 ms, each turning the looper one second, so the content
        // reaches the mid-roll cue at 20000 on the last step; the loop leaves position at 21000.
        for (position[0] = 1000; position[0] <= 20000; position[0] += 1000) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // The ending checks that the second pause comes at 20000, after a resume, and is followed
        // by its own impression.
        assertTrue(await(() -> heard.toString().endsWith("impression;resume;pause at 20000;impression;") || heard.indexOf("error") >= 0));
        assertEquals("cue points [0, 20000];pause at 0;impression;resume;pause at 20000;impression;", heard.toString());
        // The mid-roll pings ad 105, a different ad from the pre-roll's 104.
        assertTrue(await(() -> received.contains("GET /sdk/track/impression?ad=105")));
    }

    @Test
    public void aVastWrapperWithoutItsAdTagUriEndsTheLoadWithItsError() throws Exception {
        // the provider's VAST wraps a second wrapper, which names no ad tag to follow
        String files = "http://127.0.0.1:" + TestServer.SERVER.port() + "/files/";
        // The first wrapper points to second.xml on the same local server's /files/ path.
        ServerState.putFile(TestServer.SERVER, "vast/first.xml", "<VAST version=\"3.0\"><Ad id=\"1\"><Wrapper>"
                + "<VASTAdTagURI>" + files + "vast/second.xml</VASTAdTagURI></Wrapper></Ad></VAST>");
        // The second wrapper's Wrapper element is empty, so the chain has no further ad tag to
        // follow.
        ServerState.putFile(TestServer.SERVER, "vast/second.xml", "<VAST version=\"3.0\"><Ad id=\"2\"><Wrapper></Wrapper></Ad></VAST>");
        StringBuilder heard = new StringBuilder();
        // Uses the SDK's own ad cache with a fresh VastAd; the two null arguments are passed as
        // they are.
        VastParser.load(new VastAd(), AdSdk.getInstance(RuntimeEnvironment.getApplication()).adEngine.adProfileCache.adCache,
                files + "vast/first.xml", null, new VastParser.VastCallback() {
                    @Override public void onError(int statusCode, JSONObject vast) { heard.append("error ").append(statusCode); }
                    @Override public void onLoaded(JSONObject vast, String cache) { heard.append("loaded ").append(vast.optInt("error_code")); }
                }, null);
        assertTrue(await(() -> heard.length() > 0));
        // The broken chain does not end through onError: onLoaded reports it, with error_code 101
        // in the returned VAST object.
        assertEquals("loaded 101", heard.toString());
    }
}
