package mobi.quarador.music.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import mobi.quarador.music.TestServer;

/** The app starts as Android starts it: the launcher's splash leads to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static {
        TestServer.SERVER.port();
    }

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static Application runningIn;

    /** The host's part: Android runs each service the app starts, one instance of each until it stops itself. */
    public static void runStartedServices(Application app) throws Exception {
        if (app != runningIn) {
            running.clear();
            runningIn = app;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Starts the app from the launcher as Android does and returns the main screen the splash leads to. */
    public static MainActivity startFromLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().getActivityInfo(launch.getComponent(), PackageManager.GET_META_DATA);
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        Activity splash = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), launch).setup().get();
        for (int i = 0; i < 100 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            runStartedServices(app);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash started nothing", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return main;
    }

    @Test
    public void launcherSplashLeadsToMainScreen() throws Exception {
        assertEquals(startFromLauncher(), MainActivity.getInstance());
    }
}
