package mobi.quarador.music.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.facebook.drawee.drawable.FadeDrawable;
import com.facebook.drawee.view.SimpleDraweeView;

import mobi.quarador.music.TestServer;
import mobi.quarador.music.api.LocalServerJobsTest;
import mobi.quarador.music.api.LoginActivity;
import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.phoneLogin.PhoneLoginActivity;
import mobi.quarador.music.standard.util.SmsLogin;
import mobi.quarador.music.standard.util.account.EnterUserNameActivtiy;
import quarador.android.a637.R;

/**
 * The app starts as Android starts it: the launcher's splash leads to the main screen, which sends a
 * guest to the login screen. A test gets past it by signing in before the start (the SMS login of
 * LocalServerJobsTest), or as newUserSignsIn... does, through the screens.
 */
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

    /** Runs the main looper and its clock, the server and the services the app starts until done holds. */
    public static void until(Callable<Boolean> done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100 && !done.call(); i++) {
            runStartedServices(app);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("not done", done.call());
    }

    /** The next screen the app starts, once it has started one. */
    static Intent next(Activity activity) throws Exception {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the app from the launcher as Android does and returns the main screen the splash leads to. */
    public static MainActivity startFromLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().getActivityInfo(launch.getComponent(), PackageManager.GET_META_DATA);
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        Activity splash = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), launch).setup().get();
        // a device's network answers the forum config within the splash's three-second wait; this host's
        // clock runs ahead of the wall's, so the wall waits for the answer (five seconds at most)
        runStartedServices(app);
        for (int i = 0; i < 500 && ForumConfigManager.getOfficialAppConfig() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Intent next = next(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent, String expected) {
        assertEquals(expected, intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static TextView feedCaption(MainActivity main) {
        View feed = main.findViewById(R.id.list_view);
        return feed == null ? null : feed.findViewById(R.id.caption);
    }

    @Test
    public void launcherSplashLeadsToMainScreen() throws Exception {
        assertEquals(startFromLauncher(), MainActivity.getInstance());
    }

    /** A new user on the phone screen, the name step and the tutorial (comment, boost, finish), back home to the feed. */
    private static void newUserWalksTheTutorial(MainActivity main, String number, String nick) throws Exception {
        LoginActivity login = open(LoginActivity.class, next(main), LoginActivity.class.getName());
        login.findViewById(R.id.phone_login).performClick();
        Intent phoneIntent = next(login);
        PhoneLoginActivity phone = open(PhoneLoginActivity.class, phoneIntent, PhoneLoginActivity.class.getName());
        ((EditText) phone.findViewById(R.id.etPhoneNumber)).setText(number);
        phone.findViewById(R.id.tvNext).performClick();
        until(() -> phone.findViewById(R.id.etConfirmationCode1) != null && TestServer.SERVER.pinFor(number) != null);
        String pin = TestServer.SERVER.pinFor(number);
        int[] digits = {R.id.etConfirmationCode1, R.id.etConfirmationCode2, R.id.etConfirmationCode3,
                R.id.etConfirmationCode4, R.id.etConfirmationCode5, R.id.etConfirmationCode6};
        for (int i = 0; i < digits.length; i++) {
            ((EditText) phone.findViewById(digits[i])).setText(pin.substring(i, i + 1));
        }
        phone.findViewById(R.id.tvContinue).performClick();
        until(phone::isFinishing);
        shadowOf(login).receiveResult(phoneIntent, shadowOf(phone).getResultCode(), null);
        assertTrue(SysApplication.isLogin);
        assertTrue(login.isFinishing());

        // a fresh user names himself: no name, no way on
        EnterUserNameActivtiy name = open(EnterUserNameActivtiy.class, next(main), EnterUserNameActivtiy.class.getName());
        assertFalse(name.findViewById(R.id.btnContinue).isEnabled());
        ((EditText) name.findViewById(R.id.etEnterName)).setText(nick);
        name.findViewById(R.id.btnContinue).performClick();
        until(() -> name.findViewById(R.id.btnCancel).isShown());
        name.findViewById(R.id.btnCancel).performClick();
        assertEquals(nick, SysApplication.getInstance().getMyNickName());

        // the tutorial on the first feed post (its hint bounces for ever: frames run only as the clock moves)
        ShadowChoreographer.setPaused(true);
        Intent tutorialIntent = next(main);
        if (tutorialIntent.getComponent() == null) {
            tutorialIntent = next(main); // the camera tab, rebuilt as the name screen closes, asks for its permission
        }
        assertEquals(101, tutorialIntent.getLongExtra("postId", 0));
        TutorialActivity tutorial = open(TutorialActivity.class, tutorialIntent, TutorialActivity.class.getName());
        until(() -> ((TextView) tutorial.findViewById(R.id.caption)).length() > 0);
        tutorial.findViewById(R.id.caption).performClick();
        // the empty box offers the sticker alone; a finger reaches the box and the send button, which shows its picture
        assertNotNull(((ImageView) tutorial.findViewById(R.id.articon_button)).getDrawable());
        assertFalse(tutorial.findViewById(R.id.send_button).isShown());
        EditText box = tutorial.findViewById(R.id.comment_editText);
        VideoJobsTest.touch(tutorial, box);
        assertTrue(box.hasFocus());
        box.setText("Hello from the tutorial");
        assertNotNull(((ImageView) tutorial.findViewById(R.id.send_button)).getDrawable());
        VideoJobsTest.touch(tutorial, tutorial.findViewById(R.id.send_button));
        TutorialCommentActivity boost = open(TutorialCommentActivity.class, next(tutorial), TutorialCommentActivity.class.getName());
        until(() -> boost.findViewById(R.id.vMaxButton) != null && boost.findViewById(R.id.vMaxButton).isShown());
        assertNotNull(((ImageView) boost.findViewById(R.id.articon_button)).getDrawable());
        boost.findViewById(R.id.vMaxButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tvOk).performClick();
        until(() -> ShadowDialog.getLatestDialog() != confirm && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        assertEquals(MainActivity.class.getName(), next(boost).getComponent().getClassName());

        // back home (singleTask: the same screen) the feed lists the artist's posts
        until(() -> feedCaption(main) != null);
        assertTrue(feedCaption(main).getText().toString().contains("New album out Friday!"));
    }

    /** Of this class's two new users one comes second on the server, after the other's comment and boost on the post. */
    @Test
    public void aSecondNewUserWalksTheTutorialToo() throws Exception {
        newUserWalksTheTutorial(startFromLauncher(), "+447911123457", "Noor Fan");
    }

    @Test
    public void newUserSignsInBySmsNamesHimselfWalksTheTutorialOnceAndSeesTheFeed() throws Exception {
        MainActivity main = startFromLauncher();
        newUserWalksTheTutorial(main, "+447911123456", "Mira Fan");

        // a second start goes straight to the feed, and a login again asks for no name or tutorial
        MainActivity again = startFromLauncher();
        boolean[] signedIn = new boolean[1];
        new SmsLogin().login(ok -> signedIn[0] = (Boolean) ok);
        until(() -> signedIn[0]);
        long settled = System.currentTimeMillis() + 2000; // the profile and the tutorial's count answer meanwhile
        until(() -> System.currentTimeMillis() > settled);
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(again).getNextStartedActivity()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertFalse(started.toString(), started.contains(LoginActivity.class.getName())
                || started.contains(EnterUserNameActivtiy.class.getName()) || started.contains(TutorialActivity.class.getName()));
    }

    /** Back on the code's page goes back to the number, which waits before it sends another code. */
    @Test
    public void backFromTheSmsCodeGoesBackToThePhoneNumber() throws Exception {
        LoginActivity login = open(LoginActivity.class, next(startFromLauncher()), LoginActivity.class.getName());
        login.findViewById(R.id.phone_login).performClick();
        PhoneLoginActivity phone = open(PhoneLoginActivity.class, next(login), PhoneLoginActivity.class.getName());
        ((EditText) phone.findViewById(R.id.etPhoneNumber)).setText("+447911123455");
        phone.findViewById(R.id.tvNext).performClick();
        until(() -> phone.findViewById(R.id.etConfirmationCode1) != null);
        phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        until(() -> phone.findViewById(R.id.etPhoneNumber) != null && phone.findViewById(R.id.etPhoneNumber).isShown());
        assertFalse(phone.findViewById(R.id.tvNext).isEnabled());
    }

    @Test
    public void aWaitAskedForByTheTabsShowsOnTheHomeScreenUntilItEnds() throws Exception {
        startFromLauncher();
        SysApplication.getInstance().sendNotifyEnable(true);
        ShadowLooper.idleMainLooper();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        SysApplication.getInstance().sendNotifyEnable(false);
        ShadowLooper.idleMainLooper();
        assertFalse(wait.isShowing());
    }

    @Test
    public void aFeedRowShowsItsPostsPictureAndTopFansWithTheWayToTheirStarBoard() throws Exception {
        LocalServerJobsTest.login("+15550198");
        MainActivity main = startFromLauncher();
        until(() -> feedCaption(main) != null);
        SimpleDraweeView picture = main.findViewById(R.id.list_view).findViewById(R.id.notzz_image);
        // the hierarchy's layers: background, placeholder, then the picture (the seed's are 64 pixels wide)
        until(() -> ((FadeDrawable) picture.getTopLevelDrawable().getCurrent()).getDrawable(2).getIntrinsicWidth() == 64);
        // Ana, a superfan, leads its top fans with her badge
        ImageView badge = main.findViewById(R.id.list_view).findViewById(R.id.sub_icon);
        assertTrue(badge.isShown() && badge.getDrawable() != null);
        // the fans' labels stand apart, and the fans end in the way to the post's star board
        ViewGroup fans = main.findViewById(R.id.list_view).findViewById(R.id.starboard);
        int[] first = new int[2], second = new int[2];
        fans.getChildAt(0).findViewById(R.id.fan).getLocationInWindow(first);
        fans.getChildAt(1).findViewById(R.id.fan).getLocationInWindow(second);
        assertTrue(first[0] + fans.getChildAt(0).findViewById(R.id.fan).getWidth() < second[0]);
        fans.requestRectangleOnScreen(new Rect(0, 0, fans.getWidth(), fans.getHeight()), true);
        VideoJobsTest.touch(main, fans.getChildAt(fans.getChildCount() - 1));
        Intent starBoard = shadowOf(main).getNextStartedActivity();
        assertEquals(StarBoardActivity.class.getName(), starBoard.getComponent().getClassName());
        assertEquals(101, starBoard.getLongExtra("feedId", 0));
    }

    @Test
    public void theArtistSigningInOnARunningHomeScreenGetsNoUploadTab() throws Exception {
        MainActivity main = startFromLauncher();
        LocalServerJobsTest.login("+16502530001");
        assertEquals(-1, MainActivity.cameraPosition);
        assertEquals(4, ((ViewGroup) main.tabs).getChildCount());
    }

    @Test
    public void aTurnedHomeScreenComesBackOnTheTabInUse() throws Exception {
        LocalServerJobsTest.login("+15550127");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewGroup) home.get().tabs).getChildAt(MainActivity.imagePosition).performClick();
        Configuration landscape = new Configuration(home.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        MainActivity turned = home.configurationChange(landscape).visible().get();
        assertEquals(MainActivity.imagePosition, turned.getCurrentPage());
        assertEquals("Image", MainActivity.pageName);
    }
}
