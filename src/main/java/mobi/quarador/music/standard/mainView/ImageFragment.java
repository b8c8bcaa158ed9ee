/*
 * Shows the player tab: a large image for the current song, lyrics text, a seek bar with elapsed
 * and total time, and sync, play, previous, next and playlist buttons, with a lock overlay when
 * ads are on. refreshContent is the central path; it runs when the view is created, when a
 * broadcast with action package name plus ".LYRICSCHANGE" arrives, and on a notifyDataSetChanged
 * SignalEvent. Seek bar position and maximum arrive as SeekBarEvents on the main thread, and user
 * drags are posted back as SeekBarEvents. Button taps become action intents to MusicService. The
 * EventBus registration and broadcast receiver are added in onCreateView and removed in
 * onDestroyView, so they follow the view's lifetime rather than the fragment's.
 */
package mobi.quarador.music.standard.mainView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.milevio.EventParams;
import com.talmetec.tracking.TrackingCenter;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import quarador.android.a637.R;

import java.util.List;
import java.util.Map;
import java.util.Random;

import mobi.quarador.music.playlist2.PlaylistManager;
import mobi.quarador.music.content.ServerContentManager;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.MessageEvent;
import mobi.quarador.music.standard.event.SeekBarEvent;
import mobi.quarador.music.standard.event.SignalEvent;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.service.MusicService;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.util.BlurPostprocessor;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.SongsManager;
import mobi.quarador.music.standard.util.TabFragmentFactory;
import mobi.quarador.music.standard.util.TextFormatUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImageFragment extends Fragment {
    private static final String TAG = "ImageFragment";
    private static final String screenName = TabFragmentFactory.TabType.Image.label;
    /**
     * Set by onPause and cleared in onResume, so the page-view event is tracked only when
     * returning from a pause and not on the first resume; onCreateView also resets it.
     */
    private boolean wasPaused;
    @BindView(R.id.scrollview) public ScrollView scrollView;
    @BindView(R.id.main_image) public SimpleDraweeView mainImage;
    @BindView(R.id.main_text) public TextView tvLyric;
    private List<Map<String, Object>> imageResList;

    @BindView(R.id.btnSyncSong) Button btnSyncSong;
    @BindView(R.id.btnPlay) ImageButton btnPlay;
    @BindView(R.id.btnPlaylist) Button btnPlaylist;

    @BindView(R.id.dot) View dot;
    @BindView(R.id.musicPB) SeekBar musicSeekBar;
    @BindView(R.id.music_time) TextView tvMusicCurrentTime;
    @BindView(R.id.music_time_total) TextView tvMusicTotalTime;
    /**
     * Lock overlay, its icon and its text; refreshContent shows all three together when ads are
     * enabled and hides them otherwise, and a tap on the overlay opens the subscribe page.
     */
    @BindView(R.id.vLockMusic) View vLockMusic;
    @BindView(R.id.ivLock) View ivLock;
    @BindView(R.id.tvLock) View tvLock;

    /** MusicService announces each song it starts; the image and lyric follow it. */
    private final BroadcastReceiver lyricsReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            refreshContent();
        }
    };

    public ImageFragment() {}

    /**
     * Arguments carry the tab position, compared in onResume with the host's current page, plus
     * the tab label, the normal and focused tab icon names and the screen name.
     */
    public static synchronized ImageFragment newInstance(int position) {
        ImageFragment f = new ImageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("tabName", SysApplication.getInstance().getString(R.string.music));
        args.putString("tabNormal", "notzz_tab_player_0");
        args.putString("tabFocus", "notzz_tab_player_1");
        args.putString("name", screenName);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SysApplication.getInstance();
        super.onCreate(savedInstanceState);

        new SongsManager();
        // Must be filled before onCreateView, because refreshContent indexes this list when the
        // song has no photo.
        imageResList = SongsManager.getSongImages();

        SysApplication.getInstance();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SysApplication.getInstance();
        View view = inflater.inflate(R.layout.image_layout_main, container, false);
        ButterKnife.bind(this, view);

        // Mirrors the playlist button in right-to-left layouts.
        if (SysApplication.getInstance().isRtl()) btnPlaylist.setRotation(180);

        wasPaused = false;
        scrollView.smoothScrollTo(0, 0);

        // Tints the sync button's background with the secondary colour by multiplying it.
        btnSyncSong.getBackground().setColorFilter(getResources().getColor(R.color.secondary_color), PorterDuff.Mode.MULTIPLY);
        // An earlier observer owned by this fragment is removed first so a re-created view does
        // not stack observers; each change of the playing flag then swaps the play/pause icon.
        SysApplication.getInstance().playMusicViewModel.playing.removeObservers(this);
        SysApplication.getInstance().playMusicViewModel.playing.observe(this, this::updatePlayButton);

        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            // The notification dot starts in whatever state the host activity holds for this tab's
            // position.
            setDotVisible(mainActivity.hasNotifyIcon(MainActivity.imagePosition));
        }

        // While the user drags, only the elapsed-time label follows the thumb; the stop-touch
        // event carries the SeekBar itself so a subscriber can read the final position.
        musicSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvMusicCurrentTime.setText(TextFormatUtil.formatDuration(progress));
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                EventBus.getDefault().post(new SeekBarEvent(Action.seekBarStartTouch));
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                EventBus eventBus = EventBus.getDefault();
                SeekBarEvent event = new SeekBarEvent(Action.seekBarStopTouch);
                event.seekBar = seekBar;
                eventBus.post(event);
            }
        });

        // Fills image and lyric before the listeners below are registered; later refreshes come
        // from broadcasts and SignalEvents.
        refreshContent();

        // The guard avoids the exception EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        activity.registerReceiver(lyricsReceiver, new IntentFilter(activity.getPackageName() + ".LYRICSCHANGE"));
        SysApplication.getInstance();
        return view;
    }

    @Override public void onResume() {
        SysApplication.getInstance();
        super.onResume();

        // Tracks the player page view only after a pause and only when this tab is the page shown;
        // wasPaused is cleared first so a resume without a new pause does not track again.
        if (wasPaused) {
            wasPaused = false;
            FragmentActivity activity = getActivity();
            Bundle bundle = getArguments();
            if (activity instanceof MainActivity && bundle != null) {
                MainActivity tabActivity = (MainActivity) activity;
                if (tabActivity.getCurrentPage() == bundle.getInt("position")) {
                    SysApplication.getInstance().amplitudeClient.trackEvent("PlayerPV");
                }
            }
        }
        SysApplication.getInstance();
    }

    private void refreshContent() {
        // Returns early when the views are not bound, for example before onCreateView binds them,
        // since broadcasts and events can arrive at other times.
        if (vLockMusic == null) return;
        boolean adEnabled = SysApplication.getInstance().isAdEnabled();
        vLockMusic.setVisibility(adEnabled ? View.VISIBLE : View.GONE);
        ivLock.setVisibility(adEnabled ? View.VISIBLE : View.GONE);
        tvLock.setVisibility(adEnabled ? View.VISIBLE : View.GONE);

        // A non-empty song photo wins and clears the lyric text; otherwise the image falls back
        // and updateLyric supplies the text.
        String photo = PlaylistManager.peekInstance().getCurrentSongPhoto();
        if(TextUtils.isEmpty(photo)) {
            int size = imageResList.size();
            if(SysApplication.getInstance().isOfficialPackage) {
                OfficialImages.Loader loader = OfficialImages.instance;
                OfficialImages.Loader.showArtistPhoto(SysApplication.getAppContext(), (View) mainImage);
            }
            else if (size > 0) {
                // No song photo: show a random bundled image
                setMainImage("res:///" + ((Integer) imageResList.get(new Random().nextInt(size)).get("resId")).intValue());
            }
            updateLyric();
        } else {
            setMainImage(photo);
            tvLyric.setText("");
        }
    }

    /**
     * Builds a Fresco request that renders progressively and runs BlurPostprocessor with the ad
     * flag and URL; passing the old controller lets Fresco reuse it. Tap-to-retry reloads a failed
     * image on tap, and animated images play on their own. Any exception is logged and the
     * previous image stays.
     */
    private void setMainImage(String imageUrl) {
        try {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                    .setProgressiveRenderingEnabled(true)
                    .setPostprocessor(new BlurPostprocessor(SysApplication.getInstance().isAdEnabled(), imageUrl))
                    .build();

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(mainImage.getController())
                    .setTapToRetryEnabled(true)
                    .setAutoPlayAnimations(true)
                    .build();
            mainImage.setController(controller);
        } catch (Exception e) {
            Log.e(TAG, "setMainImage Exception e = " + e);
        }
    }

    @Override public void onPause() {
        // Marks the pause so the next onResume is treated as a return.
        wasPaused = true;
        super.onPause();
    }

    @Override public void onDestroyView() {
        // Undoes the two registrations made in onCreateView, matching the view's lifetime.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(lyricsReceiver);
        super.onDestroyView();
    }

    /**
     * Picks the lyric in order: the server lyric for the playing song; if that is empty, the
     * string resource whose id is stored under the "lyrics" preference; if that id is 0, the
     * playing song's local lyric. Text is rendered as HTML, and an empty result gives a blank
     * view.
     */
    public final void updateLyric() {
        try {
            String playingLyric = PlaylistManager.peekInstance().getPlayingServerLyric();
            if (TextUtils.isEmpty(playingLyric)) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SysApplication.getInstance());
                int lyricsPage = defaultSharedPreferences.getInt("lyrics", 0);
                // For example, with "lyrics" at 0 the local lyric is used; any positive value is
                // passed to getString as a resource id.
                String string = lyricsPage > 0 ? getString(lyricsPage) : PlaylistManager.peekInstance().getPlayingLyric();
                this.tvLyric.setText(TextUtils.isEmpty(string) ? "" : Html.fromHtml(string));
            } else {
                this.tvLyric.setText(Html.fromHtml(playingLyric));
            }
        } catch (Resources.NotFoundException ex) {
            Log.e(TAG, "ImageFragment - onCreateView - NotFoundException: ", ex);
            PreferenceManager.getDefaultSharedPreferences(SysApplication.getInstance()).edit().putInt("lyrics", 0).apply();
        } catch (Exception e2) {
            Log.e(TAG, "ImageFragment - onCreateView - Exception: ", e2);
        }
    }

    /**
     * btnPlay can be null once the views are unbound, because the observer is tied to the
     * fragment's lifecycle rather than the view's.
     */
    private void updatePlayButton(boolean playing) {
        if (btnPlay != null) {
            btnPlay.setImageResource(playing ? R.drawable.cover_pause : R.drawable.cover_play);
        }
    }

    /**
     * Wired by ImageFragment_ViewBinding to the lock overlay and the sync, play, playlist, next
     * and previous buttons; each playback button logs an analytics event, then sends MusicService
     * an action intent.
     */
    @OnClick public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSyncSong:
                DialogUtil.showPlaylistSyncDialog(getActivity());
                break;
            case R.id.btnPrevious:
                SysApplication.getInstance().amplitudeClient.trackEvent("PlayerControlPlaybackTap", new EventParams().addParam("action", "previous"));
                sendServiceAction("mobi.quarador.music.standard.CHANGE_PREVIOUS");
                break;
            case R.id.btnPlay:
                // The state is read before the toggle intent is sent, so the event names what the
                // tap does: pause when playing, play otherwise.
                boolean playing = SysApplication.getInstance().playMusicViewModel.isPlaying();
                SysApplication.getInstance().amplitudeClient.trackEvent("PlayerControlPlaybackTap", new EventParams().addParam("action", playing ? "pause" : "play"));
                sendServiceAction("mobi.quarador.music.standard.CHANGE_PLAY");
                break;
            case R.id.btnNext:
                SysApplication.getInstance().amplitudeClient.trackEvent("PlayerControlPlaybackTap", new EventParams().addParam("action", "forward"));
                sendServiceAction("mobi.quarador.music.standard.CHANGE_NEXT");
                break;
            case R.id.btnPlaylist:
                // Besides checking for a playlist download, the tap clears both this dot and the
                // host's stored notification flag for this tab, then posts playlistHandleClick for
                // other subscribers.
                ServerContentManager.peekInstance().checkAndDownloadPlaylist();
                setDotVisible(false);
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.setNotifyIconVisible(MainActivity.imagePosition, false);
                }
                EventBus.getDefault().post(new MessageEvent(Action.playlistHandleClick));
                break;
            case R.id.vLockMusic:
                // Stores the locked-music-tab prompt source name in a static tracking field before
                // opening the subscribe page.
                TrackingCenter.userId = EventParams.PromptSource.Locked_music_tab.name();
                ActivityNavigator.openSubscribePage(getActivity());
                break;
        }
    }

    /**
     * Does nothing once the fragment is detached; otherwise starts MusicService with the action,
     * which reaches the service whether or not it is already running.
     */
    private void sendServiceAction(String action) {
        FragmentActivity activity = getActivity();
        if (activity != null) activity.startService(new Intent(activity, MusicService.class).setAction(action));
    }

    public final void setDotVisible(boolean visible) {
        if (dot != null) dot.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each view is null-checked since events can arrive while the views are unbound; setting
     * progress here also fires onProgressChanged on the seek bar listener.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onMessageEvent(SeekBarEvent event) {
        switch (event.action) {
            case setProgress:
                int progress = event.progress;
                if (musicSeekBar != null) musicSeekBar.setProgress(progress);
                if (tvMusicCurrentTime != null) tvMusicCurrentTime.setText(TextFormatUtil.formatDuration(progress));
                break;
            case setMaxProgress:
                int maxProgress = event.maxProgress;
                if (musicSeekBar != null) musicSeekBar.setMax(maxProgress);
                if (tvMusicTotalTime != null) tvMusicTotalTime.setText(TextFormatUtil.formatDuration(maxProgress));
                break;
        }
    }

    /**
     * Other signal actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onMessageEvent(SignalEvent event) {
        switch (event.action) {
            case notifyDataSetChanged:
                refreshContent();
                break;
        }
    }
}
