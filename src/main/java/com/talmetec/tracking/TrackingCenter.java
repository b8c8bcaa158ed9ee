/*
 * Central entry point that creates the tracker singletons and fans each tracking call out to
 * registered listeners. init builds the AppsFlyer and Amplitude trackers once and adds them as
 * listeners in that order. It also sets up two named Amplitude instances, sends user properties,
 * and creates the Facebook tracker without adding it as a listener. trackEvent, startSession and
 * endSession go to each listener in turn, while Facebook is reached only through
 * trackFacebookEvent. init must run before the other methods.
 */
package com.talmetec.tracking;

import android.content.Context;

import com.amplitude.api.Amplitude;
import com.milevio.EventParams;
import com.milevio.SessionInfo;

import quarador.android.a637.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mobi.quarador.music.standard.application.SysApplication;

public final class TrackingCenter implements ListenableTracker {
    public static boolean initialized = false;
    private static String tag = "TrackingCenter";
    private static TrackingCenter instance;
    public static String userId;
    private static AmplitudeTracker amplitudeTracker;
    private static FacebookTracker facebookTracker;
    private static AppsFlyerTracker appsFlyerTracker;
    public static long lastSessionStart;

    public static long lastPauseTime;
    /**
     * Trackers in registration order; every fan-out loop calls them in this order. A tracker added
     * twice would receive every call twice.
     */
    private ArrayList<Tracker> listeners = new ArrayList<Tracker>();
    public Map<String, EventParams> instances = new ConcurrentHashMap();

    private TrackingCenter() {
    }

    public static AmplitudeTracker getAmplitudeTracker() {
        return amplitudeTracker;
    }

    public static AppsFlyerTracker getAppsFlyerTracker() {
        return appsFlyerTracker;
    }

    public static FacebookTracker getFacebookTracker() {
        return facebookTracker;
    }

    /**
     * Repeated calls create no new trackers, because each tracker is built only while its field is
     * null. The two Amplitude instances, however, are initialized and user properties sent on
     * every call. sessionInfo must be non-null on each call because its sessionKey is always read.
     */
    public static TrackingCenter init(Context context, SessionInfo sessionInfo) {
        if (instance == null) {
            instance = new TrackingCenter();
        }
        if (appsFlyerTracker == null) {
            appsFlyerTracker = AppsFlyerTracker.getInstance(context);
            appsFlyerTracker.trackingCenter = instance;
            instance.addListener(appsFlyerTracker);
        }
        if (amplitudeTracker == null) {
            amplitudeTracker = AmplitudeTracker.getInstance(context, sessionInfo.token, sessionInfo.sessionKey);

            // The Amplitude tracker's session is started here, before registration, because init
            // does not call the centre's startSession.
            amplitudeTracker.startSession();
            amplitudeTracker.trackingCenter = instance;
            instance.addListener(amplitudeTracker);

        }

        // Separate Amplitude instances for the test and the production project
        String amplitudeUserId = sessionInfo.sessionKey;
        // Analytics needs its context before sendUserProperties runs below.
        Analytics.mContext = context;
        String testApiKey = context.getString(R.string.amplitude_api_key_test);
        String prodApiKey = context.getString(R.string.amplitude_api_key_prod);
        // Both named instances use the session key as user id and track foreground state through
        // the application object.
        Amplitude.getInstance("TestInstance").initialize(context, testApiKey, amplitudeUserId).enableForegroundTracking(SysApplication.getInstance());
        Amplitude.getInstance("ProdInstance").initialize(context, prodApiKey, amplitudeUserId).enableForegroundTracking(SysApplication.getInstance());
        Analytics.sendUserProperties();

        // The Facebook tracker is created but not added as a listener, so plain trackEvent calls
        // skip it.
        if (facebookTracker == null) {
            facebookTracker = FacebookTracker.getInstance(context);
        }

        return instance;
    }

    @Override
    public final void addListener(Tracker listener) {
        this.listeners.add(listener);
    }

    /**
     * Each listener receives the event with no filtering, in the order the listeners were added.
     */
    @Override
    public final void trackEvent(String eventName) {
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            Tracker listener = (Tracker) iterator.next();
            listener.trackEvent(eventName);
        }
    }

    @Override
    public final void trackEvent(String eventName, Map<String, Object> properties) {
        StringBuilder builder = new StringBuilder();
        builder.append(eventName);
        builder.append(" : ");
        builder.append(properties);
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            Tracker listener = (Tracker) iterator.next();
            listener.trackEvent(eventName, properties);
        }
    }

    @Override
    public final void trackEvent(String eventName, Map<String, Object> properties, boolean outOfSession) {
        StringBuilder builder = new StringBuilder();
        builder.append(eventName);
        builder.append(" : ");
        builder.append(properties);
        builder.append(", outOfSession : ");
        builder.append(outOfSession);
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            Tracker listener = (Tracker) iterator.next();
            listener.trackEvent(eventName, properties, outOfSession);
        }
    }

    /**
     * logEvent is the name the app calls trackEvent by. Properties may be an EventParams or any
     * other map of names to values.
     */
    public final void logEvent(String eventName) {
        trackEvent(eventName);
    }

    public final void logEvent(String eventName, Map properties) {
        trackEvent(eventName, properties);
    }

    public final void logEvent(String eventName, Map properties, boolean outOfSession) {
        trackEvent(eventName, properties, outOfSession);
    }

    /**
     * Sends the current UserProfile as user properties now, after the app changed it.
     */
    public final void syncUserProperties() {
        Analytics.sendUserProperties();
    }

    /**
     * Sends the event to every listener through trackEvent and then to the Facebook tracker
     * directly. With AppsFlyer and Amplitude registered, the event reaches three trackers. init
     * must have run first, since facebookTracker is null before it.
     */
    public final void trackFacebookEvent(String eventName, Map<String, Object> properties) {
        Tracker[] targets = new Tracker[1];
        targets[0] = facebookTracker;
        trackEvent(eventName, properties);
        for (int i = 0; i < targets.length; i++) {
            targets[i].trackEvent(eventName, properties);
        }
    }

    @Override
    public final void startSession() {
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            Tracker listener = (Tracker) iterator.next();
            listener.startSession();
        }
        // User properties are resent after every listener has started its session.
        Analytics.sendUserProperties();
    }

    @Override
    public final void endSession() {
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            Tracker listener = (Tracker) iterator.next();
            listener.endSession();
        }
        // Sign-in properties are sent once all listeners have ended their sessions.
        Analytics.sendSignInProperties();
    }
}
