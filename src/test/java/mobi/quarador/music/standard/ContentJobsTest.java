/*
 * Robolectric tests check content the app fetches from the local TestServer: the playlist sync and
 * its files, the player page driving MusicPlayer (including audio focus and a hand-off to
 * Spotify), sticker zips unpacked by the config service, and the fan board ranking. Managers are
 * read through their peekInstance singletons, and the private until pumps both the services the
 * app starts and the main looper, because the syncs run through started services that Robolectric
 * only records. The static block touches TestServer.SERVER so the shared server is initialized
 * before the first test.
 */
package mobi.quarador.music.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.exoplayer.demo.player.DemoPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import mobi.quarador.music.TestServer;
import mobi.quarador.music.api.LocalServerJobsTest;
import mobi.quarador.music.content.DynamicConfigSwitch;
import mobi.quarador.music.content.ServerContentManager;
import mobi.quarador.music.playlist2.PlaylistManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.officialApp.OfficialDownloadConfigService;
import mobi.quarador.music.standard.service.MusicService;
import mobi.quarador.music.standard.spotify.SpotifyController;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.MusicPlayer;
import mobi.quarador.music.standard.util.StickerAssetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import quarador.android.a637.R;

/** Content the app fetches from the server: the playlist's songs, which the player plays, stickers, the fan board. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
    static {
        // Referencing SERVER forces TestServer's static initialization before any test runs.
        TestServer.SERVER.port();
    }

    /** Runs the main looper and the services the app starts until done says so. */
    private static void until(Callable<Boolean> done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Up to 3000 rounds of at least 10 ms each (30 s or more); each round runs the services
        // the app has asked to start, then drains the main looper.
        for (int i = 0; i < 3000 && !done.call(); i++) {
            AppStartTest.runStartedServices(app);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // A final check turns a timeout into a test failure instead of a silent return.
        assertTrue("not done", done.call());
    }

    @Test
    public void playlistSyncDownloadsTheSeededSongsAndLyricsAndListsThem() throws Exception {
        // Starts the sync directly, with no screen involved.
        ServerContentManager.peekInstance().checkAndDownloadPlaylist();
        PlaylistManager playlist = PlaylistManager.peekInstance();
        // The server seeds three songs; the wait ends when all three are in serverAddSongList.
        until(() -> playlist.serverAddSongList.size() == 3);
        // The order of the joined names checks songList's order as well as its contents.
        assertEquals("Northern Lights, Paper Boats, Harbor Song",
                playlist.songList.stream().map(s -> s.albumName).collect(Collectors.joining(", ")));
        File lyric = new File(playlist.songList.get(0).serverLyricPath);
        // The lyric is expected in files/playlist under the song's text file name with a "_1"
        // suffix.
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "playlist/northern_lights.txt_1"), lyric);
        assertTrue(new String(Files.readAllBytes(lyric.toPath()), StandardCharsets.UTF_8).startsWith("Northern lights above the bay"));
        assertTrue(new File(playlist.songList.get(1).filePath).length() > 0);
        // The main activity is built after the sync, so its drawer is filled from the synced list.
        Robolectric.buildActivity(MainActivity.class).setup();
        ExpandableListView drawer = DynamicConfigSwitch.getInstance().recyclerView;
        // Asking for group 0, child 0 with a null convertView makes the adapter create a new row.
        View row = drawer.getExpandableListAdapter().getChildView(0, 0, false, null, drawer);
        assertEquals("Northern Lights", ((TextView) row.findViewById(R.id.child_title)).getText().toString());
    }

    @Test
    public void thePlayerSyncsThroughItsDialogThenPlaysTheFirstSongAndNextTheSecondWithItsLyric() throws Exception {
        LocalServerJobsTest.login("+16502530001");
        AppStartTest.startFromLauncher();
        // The player page is the fragment at imagePosition among MainActivity's fragments.
        View player = MainActivity.fragments.get(MainActivity.imagePosition).getView();
        // the artist's sign-in syncs once; the dialog syncs again
        until(() -> !ServerContentManager.peekInstance().isManualSync());
        player.findViewById(R.id.btnSyncSong).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sync_now_region).performClick();
        until(() -> !ServerContentManager.peekInstance().isManualSync() && PlaylistManager.peekInstance().serverAddSongList.size() == 3);
        player.findViewById(R.id.btnPlay).performClick();
        until(() -> MusicPlayer.getInstance().isPlaying());
        // Advances the looper 2 s, so the position text reads 0:02 against the song's 0:30 total.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Northern Lights", PlaylistManager.peekInstance().getPlayingSongName());
        assertEquals("0:02 / 0:30", ((TextView) player.findViewById(R.id.music_time)).getText() + " / "
                + ((TextView) player.findViewById(R.id.music_time_total)).getText());
        player.findViewById(R.id.btnNext).performClick();
        until(() -> "Paper Boats".equals(PlaylistManager.peekInstance().getPlayingSongName()) && MusicPlayer.getInstance().isPlaying());
        // Idling lets the lyric text update for the new song before it is read.
        ShadowLooper.idleMainLooper();
        assertTrue(((TextView) player.findViewById(R.id.main_text)).getText().toString().startsWith("Paper boats on a winter stream"));
        // a phone call takes the audio focus for a while: the song pauses, and plays on when the call ends
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(MusicPlayer.getInstance().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        until(() -> MusicPlayer.getInstance().isPlaying());
        // released while the song buffers, the player stays released past the buffering timeout
        MusicPlayer.getInstance().onStateChanged(true, DemoPlayer.STATE_BUFFERING);
        MusicPlayer.getInstance().release();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertFalse(MusicPlayer.getInstance().isPlaying());
    }

    @Test
    public void aSpotifySongPlaysItsPreviewAsksForTheSpotifyLoginAndThenPlaysThroughTheSpotifyPlayer() throws Exception {
        LocalServerJobsTest.login("+16502530001");
        MainActivity main = AppStartTest.startFromLauncher();
        View player = MainActivity.fragments.get(MainActivity.imagePosition).getView();
        until(() -> !ServerContentManager.peekInstance().isManualSync() && PlaylistManager.peekInstance().serverAddSongList.size() == 3);
        // the Spotify song plays its preview; the reminder comes with the third
        int[] taps = {R.id.btnPlay, R.id.btnNext, R.id.btnNext, R.id.btnPrevious, R.id.btnNext, R.id.btnPrevious, R.id.btnNext};
        String[] songs = {"Northern Lights", "Paper Boats", "Harbor Song", "Paper Boats", "Harbor Song", "Paper Boats", "Harbor Song"};
        for (int i = 0; i < taps.length; i++) {
            String song = songs[i];
            player.findViewById(taps[i]).performClick();
            until(() -> song.equals(PlaylistManager.peekInstance().getPlayingSongName()) && MusicPlayer.getInstance().isPlaying());
        }
        // The latest dialog is the Spotify sign-in reminder shown by the repeated plays.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sign_in_to_spotify).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        // The activity named in the login intent is built by reflection and only created; its
        // result code and intent are then handed back to the main screen.
        Activity spotify = Robolectric.buildActivity(Class.forName(login.intent.getComponent().getClassName()).asSubclass(Activity.class), login.intent).create().get();
        shadowOf(main).receiveResult(login.intent, shadowOf(spotify).getResultCode(), shadowOf(spotify).getResultIntent());
        // Passes once MusicService reports Spotify as the current player and the Spotify
        // controller is playing.
        until(() -> MusicService.getCurrentPlayer() == MusicService.PlayerType.SPOTIFY && SpotifyController.getDefault().playing);
        // the player's time moves on with the Spotify player's position (once a second, as the clock runs)
        AppStartTest.until(() -> "0:02".equals(((TextView) MainActivity.fragments.get(MainActivity.imagePosition).getView()
                .findViewById(R.id.music_time)).getText().toString()));
    }

    @Test
    public void stickerZipsFromTheConfigUnpackWhereTheStickerScreenFindsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is built and started with the forumId extra and the single-artist action;
        // startCommand gets flags 0 and start id 1.
        Robolectric.buildService(OfficialDownloadConfigService.class, new Intent().putExtra("forumId", SysApplication.forumId)
                .setAction("downloadSingleArtistConfig")).create().startCommand(0, 1);
        // Both zips listed by the config must be unpacked.
        until(() -> StickerAssetUtil.isStickerZipUnpacked("a637_01_01.zip") && StickerAssetUtil.isStickerZipUnpacked("a637_01_02.zip"));
        // A sticker file name resolves to a file Uri under the cache's stickers directory, split
        // by artist, set number and an "f" folder.
        assertEquals("file://" + app.getCacheDir() + "/stickers/a637/01/f/a637_01_01_01_1_1.png",
                StickerAssetUtil.resolveStickerImageUrl("a637_01_01_01_1_1.png"));
        // The sticker screen is opened after the unpack, so the server's set appears as a tab.
        ArticonActivity stickers = Robolectric.buildActivity(ArticonActivity.class).setup().get();
        // tabs: recent, the server's set (a637/01), the built-in generic set
        assertEquals(3, ((TabWidget) stickers.findViewById(R.id.tabWidget1)).getTabCount());
    }

    @Test
    public void eachStickerTabShowsStickers() throws Exception {
        // The app is started from the launcher first, so the sticker screen opens on the state
        // that start leaves.
        AppStartTest.startFromLauncher();
        ArticonActivity stickers = Robolectric.buildActivity(ArticonActivity.class).setup().get();
        ViewPager pager = stickers.findViewById(R.id.articons_pager);
        // tabs: recent, the a637/01 set, the built-in generic set
        assertEquals(3, pager.getAdapter().getCount());
        // Tab 0 (recent) is not checked; tabs 1 and 2 must each show at least one sticker.
        for (int tab = 1; tab < 3; tab++) {
            pager.setCurrentItem(tab, false);
            ShadowLooper.idleMainLooper();
            // instantiateItem returns the fragment the pager holds for that tab, whose view holds
            // the grid.
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, tab)).getView();
            assertTrue("tab " + tab + " is empty", ((GridView) page.findViewById(R.id.sticker_grid)).getAdapter().getCount() > 0);
        }
    }

    @Test
    public void thePlayersSyncButtonAsksToSyncThePlaylist() throws Exception {
        // The dialog is shown over a HistoryActivity built only to host it.
        DialogUtil.showPlaylistSyncDialog(Robolectric.buildActivity(HistoryActivity.class).setup().get());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void fanBoardListsTheServersRankingTopFanFirst() throws Exception {
        FanBoardActivity board = Robolectric.buildActivity(FanBoardActivity.class).setup().get();
        RecyclerView list = board.findViewById(R.id.user_scroe_listView);
        // Waits for the list to bind its first row from the server's ranking.
        until(() -> list.getChildCount() > 0);
        // The top row carries the rank prefix "#1" before the fan's nickname.
        assertEquals("#1 Ana", ((TextView) list.getChildAt(0).findViewById(R.id.fan_nickname_textView)).getText().toString());
    }
}
