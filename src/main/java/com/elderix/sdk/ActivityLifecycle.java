package com.elderix.sdk;

import android.content.res.Configuration;
import android.os.Bundle;

/** The body of an SDK screen, run by its host Activity, which forwards its lifecycle calls. */
public interface ActivityLifecycle {
    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onSaveInstanceState(Bundle outState);

    void onBackPressed();

    /** Called after the host reported an error; a screen that can't go on closes itself here. */
    default void onReportError() {
        finish();
    }

    /** Closes the screen; screens that own their host Activity finish it. */
    default void finish() {
    }
}
