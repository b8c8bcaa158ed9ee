package mobi.quarador.music.articon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.swagger.client.rms.model.ChannelInfo;

import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push channels that real-time sync fetches from the rms service: a user's inbox and the forum's. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeChannelsTest {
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
        List<String> user = names(RealTimeMessageUtil.getUserChannels(42));
        assertTrue(user.toString(), user.contains("inbox-a637-42"));
        assertTrue(user.toString(), user.contains("forum-a637"));
        assertEquals(List.of("forum-a637"), names(RealTimeMessageUtil.getGuestChannels()));
    }
}
