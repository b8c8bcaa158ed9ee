package com.torrobex.sdk.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elderix.sdk.controller.AdSdk;
import com.torrobex.sdk.ADEventListener;
import com.torrobex.sdk.Ad;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.CECustomEventRewardedVideo;
import com.torrobex.sdk.CECustomEventRewardedVideoListener;
import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.InterstitialAdActivity;
import com.torrobex.sdk.RewardedVideoAd;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mobi.quarador.music.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The README's example: a publisher app starts the ad SDK, loads and shows an interstitial, then a
 * rewarded video that the mediation unit fills through the publisher's custom event below. Runs
 * under Robolectric against the local server in-process, only by name (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdSdkExample {
    /**
     * The publisher's custom event that the ad source's mediation unit names: it stands for another
     * network's rewarded video, which here plays through at once and rewards.
     */
    public static class HouseRewardedVideo implements CECustomEventRewardedVideo {
        private CECustomEventRewardedVideoListener listener;

        @Override
        public void requestAd(Context context, CECustomEventRewardedVideoListener listener,
                              Map<String, Object> serverParams, Map<String, Object> localParams) {
            this.listener = listener;
            listener.onAdLoaded(new JSONObject());
        }

        @Override
        public void show() {
            listener.onAdShown();
            listener.onAdImpression();
            listener.onAdStart();
            listener.onAdEnd();
            listener.onAdRewarded("bonus track", "1", 1);
            listener.onAdDismissed();
        }

        @Override
        public void onDestroy() {
            listener = null;
        }
    }

    @Test
    public void run() throws Exception {
        say("local server at " + TestServer.SERVER.port());
        // the host's part: a device up for a while (the SDK fetches its config at most once a minute
        // of uptime) with free space (it keeps 300 MB free)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        ShadowStatFs.registerStats(new File("/"), 1 << 20, 1 << 20, 1 << 20);
        // At the app's start: start the SDK (its key is the manifest's CRYSTAL_ID meta-data).
        AdSdk.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 1000 && !I2WAPI.isConfigReady(RuntimeEnvironment.getApplication()); i++) turn();

        // In a screen: hear every ad's impression and click.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADEventListener events = new ADEventListener() {
            @Override public void onAdImpression(String adId) { say("impression of ad " + adId); }
            @Override public void onAdClick(String adId, String data) { say("click on ad " + adId); }
        };
        I2WAPI.setEventListener(activity, events);

        // An interstitial: load, show, close.
        InterstitialAd interstitial = new InterstitialAd(activity, "interstitial");
        interstitial.setAdListener(new InterstitialAd.InterstitialAdListener() {
            @Override public void onAdLoaded(Ad ad) { say("interstitial loaded"); interstitial.show(); }
            @Override public void onError(Ad ad, AdError error) { say("interstitial " + error); }
            @Override public void onInterstitialDisplayed(Ad ad) { say("interstitial displayed"); }
            @Override public void onInterstitialDismissed(Ad ad) { say("interstitial dismissed"); }
            @Override public void onAdClicked(Ad ad) { }
            @Override public void onAdImpression(Ad ad) { }
            @Override public void onAdMute(Ad ad) { }
            @Override public void onAdUnmute(Ad ad) { }
            @Override public void onVideoStart(Ad ad) { }
            @Override public void onVideoEnd(Ad ad) { }
            @Override public void onVideoProgress(Ad ad, int progress, int duration) { }
        });
        interstitial.loadAd(20000);
        Intent shown = null;
        for (int i = 0; i < 1000 && (shown = Shadows.shadowOf(activity).getNextStartedActivity()) == null; i++) turn();
        // the host's part: Android starts the ad's screen (written to target/screens/), the user
        // reads it and presses back
        ActivityController<InterstitialAdActivity> screen = Robolectric.buildActivity(InterstitialAdActivity.class, shown).setup();
        for (int i = 0; i < 50; i++) turn();
        View root = screen.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/AdSdkExample-interstitial.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.get().onBackPressed();
        screen.pause().stop().destroy();

        // A rewarded video: load, show, reward.
        boolean[] rewarded = {false};
        RewardedVideoAd video = new RewardedVideoAd(activity, "rewarded");
        video.setAdListener(new RewardedVideoAd.RewardedVideoAdListener() {
            @Override public void onAdLoaded(Ad ad) { say("rewarded video loaded"); video.show(); }
            @Override public void onError(Ad ad, AdError error) { say("rewarded video " + error); rewarded[0] = true; }
            @Override public void onRewarded(Ad ad) { say("rewarded"); rewarded[0] = true; }
            @Override public void onRewardedVideoDisplayed(Ad ad) { }
            @Override public void onRewardedVideoDismissed(Ad ad) { }
            @Override public void onAdClicked(Ad ad) { }
            @Override public void onAdImpression(Ad ad) { }
            @Override public void onAdMute(Ad ad) { }
            @Override public void onAdUnmute(Ad ad) { }
            @Override public void onVideoStart(Ad ad) { }
            @Override public void onVideoProgress(Ad ad, int progress, int duration) { }
            @Override public void onVideoEnd(Ad ad) { }
        });
        video.loadAd(20000);
        for (int i = 0; i < 1000 && !rewarded[0]; i++) turn();
    }

    private static void say(String what) {
        System.out.println("[example] " + what);
    }

    /** The host's part: the main looper turns while the SDK's threads and the server work. */
    private static void turn() throws InterruptedException {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        Thread.sleep(20);
    }
}
