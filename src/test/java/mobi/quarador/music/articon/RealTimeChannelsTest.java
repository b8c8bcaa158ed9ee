/*
 * Checks that real-time sync resolves the push channel names for a signed-in user and for a guest,
 * and that a credit notice the test server pushes after a coupon redemption updates the main
 * screen's star header. The helper names reduces ChannelInfo lists to their names so the tests
 * compare plain strings. The second test depends on its order of steps: start the app, log in,
 * wait until the user's inbox channel is subscribed, and only then redeem.
 */
package mobi.quarador.music.articon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import io.swagger.client.rms.model.ChannelInfo;

import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.TestServer;
import mobi.quarador.music.api.LocalServerJobsTest;
import mobi.quarador.music.standard.AppStartTest;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quarador.android.a637.R;

/**
 * The push channels that real-time sync fetches from the rms service (a user's inbox and the
 * forum's), and a notice the server publishes on them reaching the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeChannelsTest {
    /**
     * Keeps the server's order, so callers can compare against an exact list.
     */
    private static List<String> names(List<ChannelInfo> channels) {
        List<String> names = new ArrayList<>();
        for (ChannelInfo channel : channels) {
            names.add(channel.getName());
        }
        return names;
    }

    @Test
    public void aUserGetsTheirInboxChannelAndAGuestOnlyTheForums() {
        TestServer.SERVER.port();
        // The expected inbox name is the inbox prefix, the a637 tag and the user id 42 passed
        // here.
        List<String> user = names(RealTimeMessageUtil.getUserChannels(42));
        // Passing the whole list as the message shows every channel when the check fails.
        assertTrue(user.toString(), user.contains("inbox-a637-42"));
        assertTrue(user.toString(), user.contains("forum-a637"));
        // An exact list: a guest gets the forum channel and no inbox.
        assertEquals(List.of("forum-a637"), names(RealTimeMessageUtil.getGuestChannels()));
    }

    @Test
    public void aRedeemedCouponsCreditReachesTheHeaderByTheServersNotice() throws Exception {
        MainActivity main = AppStartTest.startFromLauncher();
        LocalServerJobsTest.login("+15550244");
        // getPnChannels is null until channels are first fetched, hence the null check before
        // contains.
        AppStartTest.until(() -> RealTimeMessageUtil.getPnChannels() != null
                && RealTimeMessageUtil.getPnChannels().contains("inbox-a637-" + SysApplication.userId));
        // A one-slot array lets the callback lambda record the outcome, since a local it captures
        // must stay effectively final.
        Object[] redeemed = new Object[1];
        LocalServerJobsTest.redeem("MIRA-POSTER", redeemed);
        AppStartTest.until(() -> Boolean.TRUE.equals(redeemed[0]));
        // a new fan's 10 credits and the coupon's 50; the app itself fetches nothing after a redemption
        TextView header = main.findViewById(R.id.tvHeaderStars);
        // The notice arrives asynchronously, so the header is polled until it reads 10 plus 50,
        // 60.
        AppStartTest.until(() -> "60".equals(header.getText().toString()));
    }
}
