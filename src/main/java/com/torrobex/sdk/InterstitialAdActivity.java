/*
 * Hosts one InterstitialAdScreen, created in onCreate, and passes each activity callback on to it.
 * On start-side callbacks the platform's super method runs first and the screen second. On pause,
 * stop and destroy the screen runs first, while the activity is still fully set up.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.elderix.sdk.InterstitialAdScreen;

/**
 * Hosts the full-screen interstitial: InterstitialAdController.show() starts it with the ad in its
 * extras, and every lifecycle call is forwarded to the screen's body.
 */
public class InterstitialAdActivity extends Activity {
    /**
     * Null until onCreate; every later callback dereferences it, relying on the platform calling
     * onCreate first.
     */
    private InterstitialAdScreen screen = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.screen = new InterstitialAdScreen(this);
        this.screen.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.screen.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        this.screen.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.screen.onResume();
    }

    @Override
    protected void onPause() {
        // The screen handles pause before super, as it does for stop and destroy.
        this.screen.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        this.screen.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        this.screen.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.screen.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.screen.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key does not finish the activity unless the screen does
        // so itself.
        this.screen.onBackPressed();
    }
}
