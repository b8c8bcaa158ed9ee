package com.elderix.sdk;

import static org.junit.Assert.assertTrue;

import com.elderix.sdk.controller.AdSdk;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import mobi.quarador.music.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** The ad SDK's jobs as a publisher app calls them, against the local server in-process. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkJobsTest {
    @Before
    public void deviceUpForAWhile() {
        TestServer.SERVER.port();
        // The SDK fetches its config at most once a minute of uptime; a device has been up longer.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    }

    /** Turns the main looper until done holds, while the SDK's threads and the server work. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @Test
    public void bootstrapFetchesTheServingConfigAndGetsReady() throws Exception {
        AdSdk sdk = AdSdk.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(await(sdk::isSdkReady));
    }
}
