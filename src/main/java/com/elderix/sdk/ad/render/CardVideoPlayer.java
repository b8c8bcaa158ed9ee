/*
 * Plays a card ad's cached video inside a relative layout and keeps a cover image, countdown,
 * audio wave, speaker button and replay views in step with playback. It draws to a SurfaceView in
 * test mode and otherwise to a SnapshotTextureView. show() sets playing and, once a surface
 * exists, runs playRunnable, which either resumes a paused key or prepares the cached file.
 * Readiness starts progressRunnable, which polls until a frame is drawn and then calls
 * showControls(); that starts countdownRunnable, which ticks each overlay. hide(), completion and
 * errors can lead to hideControls(), which brings the cover back.
 */
package com.elderix.sdk.ad.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewHelper;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.controller.VideoPlayer;
import com.elderix.sdk.core.image.CompleteListener;
import com.elderix.sdk.core.image.ErrorListener;
import com.elderix.sdk.core.image.OnReadyListener;
import com.elderix.sdk.core.image.PlayerEngine;
import com.elderix.sdk.layout.ScreenLayout2;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.cache.VideoProgress;
import com.elderix.sdk.animation.ImpressionTracker;
import com.elderix.sdk.ui.view.ScalableImageView;
import com.elderix.sdk.ui.view.SnapshotTextureView;
import com.elderix.sdk.ui.view.animation.AnimatedFrameLayout;
import com.elderix.sdk.overlay.CountdownTextView;
import com.elderix.sdk.overlay.SkipAdButton;
import com.elderix.sdk.overlay.SlidingTextView;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;
import com.elderix.sdk.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class CardVideoPlayer extends CardLayout {
    /**
     * Centres the watch-again button (rule 13 is CENTER_IN_PARENT) and adds a top margin of half
     * the space the video height leaves around it. For example, a 360 px video and an 80 px button
     * give (360 - 80) / 2 = 140. A button taller than the video gives a negative margin.
     */
    private RelativeLayout.LayoutParams createWatchAgainParams() {
        final RelativeLayout.LayoutParams convertView = new RelativeLayout.LayoutParams(this.settingsManager.getValue(ScreenLayout2.LayoutKey.WATCH_AGAIN_WIDTH), this.settingsManager.getValue(ScreenLayout2.LayoutKey.WATCH_AGAIN_HEIGHT));
        convertView.addRule(13);
        convertView.topMargin = (this.getAssetHeight(AssetType.VIDEO) - this.settingsManager.getValue(ScreenLayout2.LayoutKey.WATCH_AGAIN_HEIGHT)) / 2;
        return convertView;
    }
    
    /**
     * Passed to every prepare() call. When the engine reports it is ready, the listener posts
     * startProgressPolling() to the handler.
     */
    private OnReadyListener onReadyListener;
    
    /**
     * The video container is the full ad width by the video asset's height, centred and pushed
     * down by the border size. copyLayoutParams() returns it too, and onContentWidthChanged()
     * reapplies it.
     */
    protected final RelativeLayout.LayoutParams createVideoLayoutParams() {
        final RelativeLayout.LayoutParams convertView = new RelativeLayout.LayoutParams(this.adWidth, this.getAssetHeight(AssetType.VIDEO));
        convertView.addRule(13);
        convertView.topMargin = this.borderSize;
        return convertView;
    }
    
    /**
     * Same size as the container but with no border margin, for the drawing view placed inside it.
     */
    protected final RelativeLayout.LayoutParams createSurfaceLayoutParams() {
        final RelativeLayout.LayoutParams convertView = new RelativeLayout.LayoutParams(this.adWidth, this.getAssetHeight(AssetType.VIDEO));
        convertView.addRule(13);
        return convertView;
    }
    
    /**
     * Joins the storage root directory and the asset's file name exactly as they stand, with no
     * separator inserted between them.
     */
    protected String getVideoUrl(final VideoAsset videoAsset) {
        return FileStorage.getInstance(this.context).rootDir + videoAsset.fileName;
    }

    /**
     * Test mode always builds a SurfaceView player. Otherwise a new SnapshotTextureView is created
     * only when isReleased() is true. When it is false, the current textureView field (possibly
     * null) is passed on, and createTextureLayout adds no drawing view to the container.
     */
    protected final RelativeLayout createPlayerLayout() {
        if (SdkConfig.testMode) {
            return this.createSurfaceLayout(this.surfaceView = new SurfaceView(this.context));
        }
        if (this.placementValidator.isReleased()) {
            this.textureView = new SnapshotTextureView(this.context);
        }
        return this.createTextureLayout(this.textureView);
    }

    @Override
    protected RelativeLayout.LayoutParams copyLayoutParams() {
        return this.createVideoLayoutParams();
    }

    /**
     * Wraps the SurfaceView in the video container. The holder callback keeps surface,
     * surfaceReady and frameRendered current, and surfaceCreated starts playback when show() asked
     * for it before the surface existed.
     */
    private RelativeLayout createSurfaceLayout(final SurfaceView view) {
        final RelativeLayout relativeLayout = new RelativeLayout(this.context);
        relativeLayout.setLayoutParams(this.createVideoLayoutParams());
        relativeLayout.setId(this.fillParentViewId);
        view.setId(200);
        view.setLayoutParams(this.createSurfaceLayoutParams());
        this.surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public final void surfaceDestroyed(final SurfaceHolder holder) {
                // The surface is released and dropped, so playRunnable and destroy() never reach a
                // dead one. frameRendered is cleared along with it.
                CardVideoPlayer.this.surface.release();
                CardVideoPlayer.this.surface = null;
                CardVideoPlayer.this.frameRendered = false;
                Logger.info(CardVideoPlayer.this + " surfaceDestroyed ");
            }
            
            @Override
            public final void surfaceCreated(final SurfaceHolder holder) {
                CardVideoPlayer.this.surface = holder.getSurface();
                CardVideoPlayer.this.surfaceReady = true;
                // A SurfaceHolder callback gives no per-frame signal, so a frame counts as
                // rendered as soon as the surface exists. This lets progress polling show the
                // controls without waiting.
                CardVideoPlayer.this.frameRendered = true;
                Logger.info(CardVideoPlayer.this + " surfaceCreated");
                // Picks up a start that show() requested before the surface existed.
                if (CardVideoPlayer.this.playing) {
                    CardVideoPlayer.this.startPlayback();
                }
            }
            
            @Override
            public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
            }
        };
        (this.surfaceHolder = view.getHolder()).setType(3);
        this.surfaceHolder.addCallback(this.surfaceCallback);
        view.setOnTouchListener(this.getExtraTouchListener());
        relativeLayout.addView(view);
        return relativeLayout;
    }

    /**
     * Builds the video container. The texture view is configured and added only when a player
     * controller exists and isReleased() is true; otherwise the container is returned empty.
     * Unlike the SurfaceView callback, this listener sets frameRendered only when a frame actually
     * arrives while this key is playing.
     */
    protected RelativeLayout createTextureLayout(final SnapshotTextureView textureView) {
        final RelativeLayout relativeLayout = new RelativeLayout(this.context);
        relativeLayout.setLayoutParams(this.createVideoLayoutParams());
        relativeLayout.setId(this.fillParentViewId);
        if (this.placementValidator != null && this.placementValidator.isReleased()) {
            textureView.setId(200);
            textureView.setLayoutParams(this.createSurfaceLayoutParams());
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public final void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
                    // progressRunnable waits for this flag in released mode before it shows the
                    // controls, so the cover stays up until real video has been drawn.
                    if (!CardVideoPlayer.this.frameRendered && CardVideoPlayer.this.placementValidator.isPlaying(CardVideoPlayer.this.adKey)) {
                        CardVideoPlayer.this.frameRendered = true;
                    }
                }
                
                @Override
                public final boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
                    CardVideoPlayer.this.frameRendered = false;
                    CardVideoPlayer.this.surfaceReady = false;
                    Logger.info(CardVideoPlayer.this + " onSurfaceTextureDestroyed ");
                    // Returning false means TextureView does not release the SurfaceTexture
                    // itself; releasing it is left to the app.
                    return false;
                }
                
                @Override
                public final void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
                    CardVideoPlayer.this.frameRendered = false;
                    Logger.info(CardVideoPlayer.this + " onSurfaceTextureAvailable");
                    // Any Surface left over from an earlier texture is released before a new one
                    // wraps this texture. A playback that show() already requested is then
                    // started.
                    if (CardVideoPlayer.this.surface != null) {
                        CardVideoPlayer.this.surface.release();
                    }
                    CardVideoPlayer.this.surface = new Surface(surfaceTexture);
                    CardVideoPlayer.this.surfaceReady = true;
                    if (CardVideoPlayer.this.playing) {
                        CardVideoPlayer.this.startPlayback();
                    }
                }
                
                @Override
                public final void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {
                }
            });
            textureView.setOnTouchListener(this.getExtraTouchListener());
            relativeLayout.addView(textureView);
        }
        return relativeLayout;
    }

    /**
     * The cover matches the video's width and uses the cover asset's height. It aligns its top
     * with the video container (rule 6 is ALIGN_TOP, against fillParentViewId) and is centred
     * horizontally (rule 14).
     */
    protected final RelativeLayout.LayoutParams createCoverLayoutParams() {
        final RelativeLayout.LayoutParams convertView = new RelativeLayout.LayoutParams(this.adWidth, this.getAssetHeight(AssetType.COVER));
        convertView.addRule(6, this.fillParentViewId);
        convertView.addRule(14);
        return convertView;
    }

    /**
     * Builds the cover ImageView, or returns null when the ad has no cover asset; every later use
     * of coverView checks for null. The image is stretched with FIT_XY over an opaque white
     * background (-1), and its content comes from loadImage.
     */
    protected ImageView applyPadding() {
        if (!this.adInfo.hasAsset(AssetType.COVER)) {
            return null;
        }
        final RelativeLayout.LayoutParams coverLayoutParams = this.createCoverLayoutParams();
        final ImageView view = new ImageView(this.context);
        view.setBackgroundColor(-1);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(coverLayoutParams);
        this.loadImage(AssetType.COVER, view);
        return view;
    }

    /**
     * A full-size opaque black layer (-16777216) whose background alpha is set to 128 of 255, so
     * it is about half transparent. hideControls() shows it when a non-repeating run ends. It
     * starts gone, disabled and unclickable; updateNarrowMode makes it clickable on narrow
     * layouts.
     */
    protected final ImageView createReplayOverlay() {
        final ImageView view = new ImageView(this.context);
        view.setBackgroundColor(-16777216);
        view.setLayoutParams(this.createFullParams());
        view.getBackground().setAlpha(128);
        view.setVisibility(8);
        view.setEnabled(false);
        view.setClickable(false);
        return view;
    }

    protected final ImageButton createWatchAgainButton() {
        final ImageButton imageButton = new ImageButton(this.context);
        imageButton.setLayoutParams(this.createWatchAgainParams());
        imageButton.setVisibility(8);
        imageButton.setBackgroundDrawable(this.drawableProvider.getDrawable("btn_watch_again.png"));
        // First reports the ad end. If the finished run had sound on, it calls onHide() to undo
        // the expanded state that hide() set through onShow(), so the replay is prepared at volume
        // 1. The replay views must be hidden before show(), because show() refuses to start while
        // this button is visible.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (CardVideoPlayer.this.adManager != null) {
                    CardVideoPlayer.this.adManager.onAdEnd();
                }
                if (CardVideoPlayer.this.replayPending) {
                    CardVideoPlayer.this.replayPending = false;
                    CardVideoPlayer.this.onHide();
                }
                CardVideoPlayer.this.hideReplayViews();
                CardVideoPlayer.this.show();
            }
        });
        return imageButton;
    }

    /**
     * Reads exactly five entries and skips nulls, so optional overlays that were not built are
     * left out. An array shorter than five throws. The list order is the order in which onTick and
     * onPause reach the overlays.
     */
    private void addOverlays(final TimerListener[] array) {
        for (int i = 0; i < 5; ++i) {
            final TimerListener timerListener = array[i];
            if (timerListener != null) {
                this.overlays.add(timerListener);
            }
        }
    }

    @Override
    public final void applyProperties(final Map<String, Object> map) {
        super.applyProperties(map);
        if (map != null) {
            for (final String str : map.keySet()) {
                try {
                    if (str.equals("VIDEO_AUTO_REPEAT")) {
                        this.autoRepeat = (Boolean)map.get(str);
                    }
                }
                catch (Throwable t) {
                    Logger.error(t);
                }
            }
        }
    }

    /**
     * Handed to every prepare() call. On completion it posts hideControls() to the handler.
     */
    private CompleteListener completeListener;
    /**
     * Routes engine errors to onPlayerError(). destroy() sets it to null.
     */
    private ErrorListener errorListener;
    /**
     * Polling loop that runs until the controls can be shown. It is built in the constructor and
     * removed from the handler by hide() and hideControls().
     */
    private Runnable progressRunnable;

    protected final boolean isAutoRepeat() {
        return this.autoRepeat;
    }

    /**
     * Set from the SDK's app id in the constructor. hasStreamUrl() uses it to pick the countdown
     * layout and to decide whether the wifi tag is added.
     */
    protected String streamUrl;
    protected boolean surfaceReady;
    protected CountdownTextView countdownView;
    protected ImageView coverView;
    /**
     * Last position accepted by updatePosition(), which getCustomWidth() returns. It is passed to
     * prepare() as the start point and reset to 0 when a run ends or the off-screen timeout fires.
     */
    protected int currentPosition;
    protected ScalableImageView wifiTagView;
    protected TimerListener timerListener;
    protected VideoProgress videoProgress;
    protected boolean playing;
    protected Surface surface;
    protected Runnable playRunnable;
    /**
     * Set by getCustomHeight() when it fills videoDuration from the asset. It tells
     * progressRunnable to replace that value with the player's own duration once the key is
     * playing.
     */
    private boolean durationPending;
    /**
     * Stays -1 until the asset or the player supplies a duration. While it is -1, updatePosition()
     * rejects every position, because none is both >= 0 and <= -1.
     */
    protected int videoDuration;
    protected AnimatedFrameLayout audioWave;
    protected SnapshotTextureView textureView;
    /**
     * True when a non-repeating run ended while the player was not muted. Both replay click
     * handlers use it to call onHide() before replaying.
     */
    private boolean replayPending;
    private SurfaceView surfaceView;
    protected boolean autoRepeat;
    protected boolean controlsShown;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by hide() after a stop while playing. The next playRunnable uses it to resume the paused
     * player instead of preparing again, and clears it.
     */
    private boolean restartPending;
    protected Runnable countdownRunnable;
    protected ImageButton watchAgainButton;
    protected ScalableImageView audioButton;
    /**
     * In released mode this flag gates showControls(). It stays false until
     * onSurfaceTextureUpdated sees a frame while this key is playing.
     */
    private boolean frameRendered;
    protected boolean muteOnStart;
    private SurfaceHolder.Callback surfaceCallback;
    protected boolean speakerEnabled;
    protected ImageView replayOverlay;
    /**
     * show() clears it, and it is set only when a non-repeating run ends. While it is true,
     * hideControls() shows the replay views and hide() skips using a texture snapshot as the
     * cover.
     */
    protected boolean playbackStarted;
    protected RelativeLayout rootLayout;
    protected SlidingTextView slidingTextView;

    /**
     * Both conditions must hold. For example, an empty app id gives false, and the countdown then
     * goes to the top right with no wifi tag.
     */
    protected final boolean hasStreamUrl() {
        return !StringUtils.isEmpty(this.streamUrl) && !this.hideWifiTag;
    }

    @Override
    protected void onCardAttached(final RelativeLayout relativeLayout) {
        super.onCardAttached(relativeLayout);
        relativeLayout.setEnabled(true);
        this.rootLayout = this.createPlayerLayout();
        this.coverView = this.applyPadding();
        if (!this.hideSpeaker) {
            this.audioWave = this.createAudioWave();
        }
        if (!this.hideSpeaker) {
            final int hornSize = this.settingsManager.getValue(ScreenLayout2.LayoutKey.CARD_VIDEO_HORN_SIZE);
            // A square speaker button of the horn size setting, pinned top-left (rules 9 and 10).
            // It starts with the off image when expanded and the on image otherwise; onShow() and
            // onHide() swap the image later.
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(hornSize, hornSize);
            layoutParams.addRule(9);
            layoutParams.addRule(10);
            final ScalableImageView audioButton = new ScalableImageView(this.context, hornSize, hornSize, ScreenController.ScreenMode.NORMAL);
            audioButton.setLayoutParams(layoutParams);
            audioButton.setBackgroundDrawable(this.drawableProvider.getDrawable(this.expanded ? "stream_audio_off.png" : "stream_audio_on.png"));
            audioButton.setOnTouchListener(this.touchHandler);
            this.audioButton = audioButton;
        }
        if (!this.hideCountdown) {
            (this.countdownView = this.createCountdownView()).setExpanded(this.isFullSize);
        }
        if (!this.hideAdIcon) {
            this.iconView = this.createAdIcon(false, 0);
        }
        if (!this.hideSponsorIcon) {
            this.sponsorIconView = this.createSponsorIcon(this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_W), this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_H), this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_MG), false, 0, false);
        }
        // Replay views exist only for non-repeating video, so VIDEO_AUTO_REPEAT must be applied
        // before attachment for them to be built.
        if (!this.autoRepeat) {
            this.replayOverlay = this.createReplayOverlay();
            this.watchAgainButton = this.createWatchAgainButton();
        }
        this.videoProgress = VideoProgress.create(this.adInfo, this.callback);
        this.addOverlays(new TimerListener[] { this.audioWave, this.countdownView, this.adManager, this.videoProgress, this.progressView });
    }

    /**
     * Starts the countdown from lastShowTime when it is positive, and otherwise from the video
     * asset's duration, or 0 without a video asset. For example, lastShowTime 15000 with a 30000
     * asset starts at 15000. With a stream url the countdown sits top-left beside the speaker;
     * without one it sits top-right with right-aligned text.
     */
    protected CountdownTextView createCountdownView() {
        int n;
        if (this.adInfo.hasAsset(AssetType.VIDEO)) {
            n = ((VideoAsset)this.adInfo.getAsset(AssetType.VIDEO)).duration;
        }
        else {
            n = 0;
        }
        int n2;
        if (this.lastShowTime > 0L) {
            n2 = (int)this.lastShowTime;
        }
        else {
            n2 = n;
        }
        final CountdownTextView countdownTextView = new CountdownTextView(this.context, n2, this.settingsManager.getValue(ScreenLayout2.LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
        if (this.hasStreamUrl()) {
            countdownTextView.setAlign(Paint.Align.LEFT);
            final int waveHeight = this.settingsManager.getValue(ScreenLayout2.LayoutKey.STREAM_AUDIO_WAVE_HEIGHT);
            int n3;
            // With the speaker shown, the countdown takes the speaker row's height. Otherwise it
            // matches the audio wave's height and gets the shared top margin below.
            if (this.speakerEnabled && !this.hideSpeaker) {
                n3 = this.settingsManager.getValue(ScreenLayout2.LayoutKey.NATIVE_VIDEO_SPEAKER_COUNDOWN_HEIGHT);
            }
            else {
                n3 = waveHeight;
            }
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.settingsManager.getValue(ScreenLayout2.LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH), n3);
            layoutParams.addRule(10);
            layoutParams.addRule(9);
            if (!this.speakerEnabled || this.hideSpeaker) {
                layoutParams.topMargin = this.settingsManager.getValue(ScreenLayout2.LayoutKey.CARD_V_COUNTDOWN_T_MG);
            }
            if (this.hideSpeaker) {
                layoutParams.leftMargin = this.settingsManager.getValue(ScreenLayout2.LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN);
            }
            else {
                layoutParams.leftMargin = this.settingsManager.getValue(ScreenLayout2.LayoutKey.NATIVE_VIDEO_SPEAKER_COUNDOWN_LEFT_MARGIN);
            }
            countdownTextView.setLayoutParams(layoutParams);
        }
        else {
            final RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(this.settingsManager.getValue(ScreenLayout2.LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH), this.settingsManager.getValue(ScreenLayout2.LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
            layoutParams2.addRule(10);
            layoutParams2.addRule(11);
            layoutParams2.topMargin = this.settingsManager.getValue(ScreenLayout2.LayoutKey.CARD_V_COUNTDOWN_T_MG);
            layoutParams2.rightMargin = this.settingsManager.getValue(ScreenLayout2.LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN);
            countdownTextView.setLayoutParams(layoutParams2);
            countdownTextView.setAlign(Paint.Align.RIGHT);
        }
        return countdownTextView;
    }

    /**
     * Adds the wifi tag only when hasStreamUrl() is true, then adds the countdown view through
     * ThreadUtil.
     */
    protected final void attachOverlays(final RelativeLayout relativeLayout) {
        if (this.hasStreamUrl()) {
            this.addWifiTag(relativeLayout);
        }
        ThreadUtil.addViews(relativeLayout, new View[] { this.countdownView });
    }

    /**
     * Pins the tag to the top right at 0.8 alpha, reusing the top and right margins of the
     * countdown's top-right layout.
     */
    protected final void addWifiTag(final RelativeLayout relativeLayout) {
        final int tagWidth = this.settingsManager.getValue(ScreenLayout2.LayoutKey.M_TAG_W);
        final int tagHeight = this.settingsManager.getValue(ScreenLayout2.LayoutKey.MQ_TAG_H);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tagWidth, tagHeight);
        layoutParams.addRule(11);
        layoutParams.topMargin = this.settingsManager.getValue(ScreenLayout2.LayoutKey.CARD_V_COUNTDOWN_T_MG);
        layoutParams.rightMargin = this.settingsManager.getValue(ScreenLayout2.LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN);
        this.wifiTagView = this.createImageView(tagWidth, tagHeight, layoutParams);
        this.wifiTagView.setBackgroundDrawable(this.drawableProvider.getDrawable("wifi_tag.png"));
        ViewHelper.setAlpha(this.wifiTagView, 0.8f);
        relativeLayout.addView(this.wifiTagView);
    }

    @Override
    public boolean show() {
        if (this.watchAgainButton != null && this.watchAgainButton.getVisibility() == 0) {
            return false;
        }
        if (!super.show()) {
            return false;
        }
        this.playing = true;
        this.playbackStarted = false;
        if (this.placementValidator.isReleased() && !this.surfaceReady) {
            return true;
        }
        this.startPlayback();
        return true;
    }

    @Override
    public final boolean hide() {
        if (!super.hide()) {
            return false;
        }
        this.onShow();
        if (this.handler != null) {
            this.handler.removeCallbacks(this.playRunnable);
            this.handler.removeCallbacks(this.progressRunnable);
        }
        if (this.playing) {
            Logger.debug("CARD_VIDEO_PLAYER", "stop video", new Object[0]);
            if (this.placementValidator != null && this.placementValidator.isSource(this.adKey)) {
                this.placementValidator.pause(this.adKey);
                if (!this.playbackStarted && this.coverView != null && this.textureView != null) {
                    final Bitmap snapshot = this.textureView.getSnapshot();
                    if (snapshot != null && !snapshot.isRecycled()) {
                        // The LATEST tag marks this background as a snapshot. clearCoverSnapshot()
                        // resets the tag to NONE when the controls return.
                        this.coverView.setTag(UpdatePolicy.LATEST);
                        this.coverView.setBackgroundDrawable(new BitmapDrawable(snapshot));
                    }
                    else {
                        this.loadImage(AssetType.COVER, this.coverView);
                    }
                    this.showCover();
                }
            }
            if (this.adManager != null) {
                this.adManager.onVideoComplete();
            }
            this.restartPending = true;
            if (this.textureView != null) {
                this.textureView.snapshotOnDetach = false;
            }
            this.hideControls();
        }
        this.playing = false;
        return true;
    }

    @Override
    public void destroy() {
        this.destroyed = true;
        this.clearCoverSnapshot();
        if (this.textureView != null) {
            this.textureView.release();
        }
        if (this.surfaceHolder != null) {
            this.surfaceHolder.removeCallback(this.surfaceCallback);
            this.surfaceHolder = null;
        }
        // The surface is released here in either mode. In texture mode the texture view is
        // released above.
        if (this.surface != null) {
            this.surface.release();
        }
        this.errorListener = null;
        if (this.placementValidator != null) {
            this.placementValidator.stop(this.adKey);
        }
        super.destroy();
    }

    @Override
    public final void setVisible(final boolean autoRepeat) {
        // Only stores the auto-repeat flag; no view's visibility changes here.
        this.autoRepeat = autoRepeat;
    }

    /**
     * Sets the defaults (autoRepeat true, videoDuration -1, speaker enabled) and builds the
     * runnables and listeners the class posts. adManager is dereferenced without a check, so it
     * must be non-null by the time the base constructor returns. In test mode autoRepeat is forced
     * off at the end, overriding the default.
     */
    public CardVideoPlayer(final Context context, final AdType adType, final AdModel adModel, final CardFactory.CardListener callback) {
        super(context, adType, adModel, callback);
        this.countdownView = null;
        this.coverView = null;
        this.audioWave = null;
        this.timerListener = null;
        this.playing = false;
        this.playbackStarted = false;
        this.speakerEnabled = true;
        this.autoRepeat = true;
        this.durationPending = false;
        this.videoDuration = -1;
        this.replayPending = false;
        this.surfaceView = null;
        this.surfaceHolder = null;
        this.surfaceCallback = null;
        // Runs only when a player controller exists and, in released mode, a surface exists. If
        // this card is the source for its key and a resume is pending, it resumes in place when it
        // can and returns. In every other case it stops any playing instance of the key and
        // prepares the cached file from currentPosition, at volume 0 when expanded and 1
        // otherwise.
        this.playRunnable = new Runnable() {
            @Override
            public final void run() {
                try {
                    if (CardVideoPlayer.this.placementValidator != null && (!CardVideoPlayer.this.placementValidator.isReleased() || CardVideoPlayer.this.surface != null)) {
                        if (CardVideoPlayer.this.placementValidator.isSource(CardVideoPlayer.this.adKey)) {
                            if (CardVideoPlayer.this.restartPending) {
                                // Released mode without a texture view cannot resume, so the
                                // pending resume is dropped and a fresh prepare follows. If the
                                // texture exists but is not yet available, restartPending stays
                                // true and a fresh prepare still runs.
                                if (CardVideoPlayer.this.placementValidator.isReleased() && CardVideoPlayer.this.textureView == null) {
                                    CardVideoPlayer.this.restartPending = false;
                                }
                                else if (!CardVideoPlayer.this.placementValidator.isReleased() || CardVideoPlayer.this.textureView.isAvailable()) {
                                    CardVideoPlayer.this.placementValidator.setMuted(CardVideoPlayer.this.expanded);
                                    if (CardVideoPlayer.this.placementValidator.isReleased()) {
                                        // onSurfaceTextureAvailable may have replaced surface
                                        // while the player was paused, so the current one is
                                        // handed over before resuming.
                                        CardVideoPlayer.this.placementValidator.setSurface(CardVideoPlayer.this.surface);
                                    }
                                    CardVideoPlayer.this.placementValidator.resume(CardVideoPlayer.this.adKey);
                                    CardVideoPlayer.this.restartPending = false;
                                    CardVideoPlayer.this.startProgressPolling();
                                    if (CardVideoPlayer.this.adManager != null) {
                                        CardVideoPlayer.this.adManager.onVideoPause();
                                    }
                                    return;
                                }
                            }
                        }
                        else {
                            // When this card is not the source for its key, any pending resume is
                            // abandoned and a fresh prepare follows.
                            CardVideoPlayer.this.restartPending = false;
                        }
                        if (CardVideoPlayer.this.placementValidator.isPlaying(CardVideoPlayer.this.adKey)) {
                            CardVideoPlayer.this.placementValidator.stop(CardVideoPlayer.this.adKey);
                        }
                        final VideoAsset videoAsset = (VideoAsset)CardVideoPlayer.this.adInfo.getAsset(AssetType.VIDEO);
                        // Each callback is posted to the handler and handled as the end of a run:
                        // the position returns to 0 and the cover image is reloaded. Without
                        // auto-repeat, the card records whether sound was on, marks the run
                        // finished, builds a new key and hides. End events then go to the ad
                        // manager and videoProgress, followed by start events when repeating.
                        final VideoPlayer.PositionListener positionListener = new VideoPlayer.PositionListener() {
                            @Override
                            public final void onPosition(final int n) {
                                if (CardVideoPlayer.this.handler != null) {
                                    CardVideoPlayer.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            try {
                                                CardVideoPlayer.this.currentPosition = 0;
                                                if (CardVideoPlayer.this.coverView != null) {
                                                    CardVideoPlayer.this.frameRendered = false;
                                                    if (!CardVideoPlayer.this.destroyed) {
                                                        CardVideoPlayer.this.loadImage(AssetType.COVER, CardVideoPlayer.this.coverView);
                                                    }
                                                }
                                                if (!CardVideoPlayer.this.isAutoRepeat()) {
                                                    boolean replayPending = false;
                                                    if (!CardVideoPlayer.this.placementValidator.isMuted()) {
                                                        replayPending = true;
                                                    }
                                                    CardVideoPlayer.this.replayPending = replayPending;
                                                    CardVideoPlayer.this.playbackStarted = true;
                                                    CardVideoPlayer.this.adKey = CardVideoPlayer.this.buildAdKey(CardVideoPlayer.this.adType, CardVideoPlayer.this.adInfo);
                                                    CardVideoPlayer.this.hide();
                                                }
                                                if (CardVideoPlayer.this.adManager != null) {
                                                    CardVideoPlayer.this.adManager.onVideoEnd();
                                                    if (CardVideoPlayer.this.isAutoRepeat()) {
                                                        CardVideoPlayer.this.adManager.onVideoStart();
                                                    }
                                                }
                                                if (CardVideoPlayer.this.videoProgress != null) {
                                                    CardVideoPlayer.this.videoProgress.notifyEnd();
                                                    if (CardVideoPlayer.this.isAutoRepeat()) {
                                                        CardVideoPlayer.this.videoProgress.notifyStart();
                                                    }
                                                }
                                                if (CardVideoPlayer.this.progressView != null) {
                                                    final SkipAdButton skipButton = CardVideoPlayer.this.progressView;
                                                    // Unless the skip button already shows its fixed
                                                    // skip label, it is reset to tick 0 and redrawn.
                                                    if (!skipButton.label.equals("Skip Ad \u226b")) {
                                                        skipButton.onTick(0);
                                                        skipButton.invalidate();
                                                    }
                                                }
                                            }
                                            catch (Exception ex) {
                                                Logger.error(ex);
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        if (SdkConfig.testMode) {
                            // Test mode prepares against the SurfaceHolder. The other path passes
                            // the Surface wrapped from the texture.
                            CardVideoPlayer.this.placementValidator.prepare(CardVideoPlayer.this.adManager, CardVideoPlayer.this.adKey, CardVideoPlayer.this.surfaceHolder, CardVideoPlayer.this.expanded ? 0.0f : 1.0f, CardVideoPlayer.this.getVideoUrl(videoAsset), CardVideoPlayer.this.isAutoRepeat(), CardVideoPlayer.this.currentPosition, CardVideoPlayer.this.onReadyListener, CardVideoPlayer.this.completeListener, CardVideoPlayer.this.errorListener, positionListener);
                            return;
                        }
                        CardVideoPlayer.this.placementValidator.prepare(CardVideoPlayer.this.adManager, CardVideoPlayer.this.adKey, CardVideoPlayer.this.surface, CardVideoPlayer.this.expanded ? 0.0f : 1.0f, CardVideoPlayer.this.getVideoUrl(videoAsset), CardVideoPlayer.this.isAutoRepeat(), CardVideoPlayer.this.currentPosition, CardVideoPlayer.this.onReadyListener, CardVideoPlayer.this.completeListener, CardVideoPlayer.this.errorListener, positionListener);
                    }
                }
                catch (Exception ex) {
                    Logger.error(ex);
                }
            }
        };
        // Readiness arrives from the engine and is posted to the handler, so polling begins on the
        // handler's thread.
        this.onReadyListener = new OnReadyListener() {
            @Override
            public final void onReady(final PlayerEngine playerEngine) {
                if (CardVideoPlayer.this.handler != null) {
                    CardVideoPlayer.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                CardVideoPlayer.this.startProgressPolling();
                            }
                            catch (Exception ex) {
                                Logger.error(ex);
                            }
                        }
                    });
                }
            }
        };
        // Completion is posted to the handler. The cover and replay views then follow the rules in
        // hideControls().
        this.completeListener = new CompleteListener() {
            @Override
            public final void onComplete(final PlayerEngine playerEngine) {
                if (CardVideoPlayer.this.handler != null) {
                    CardVideoPlayer.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                CardVideoPlayer.this.hideControls();
                            }
                            catch (Exception ex) {
                                Logger.error(ex);
                            }
                        }
                    });
                }
            }
        };
        this.errorListener = new ErrorListener() {
            @Override
            public final boolean onError(final PlayerEngine playerEngine, final JSONObject jsonObject) {
                return CardVideoPlayer.this.onPlayerError(playerEngine, jsonObject);
            }
        };
        // Runs only while playing, with a controller and a handler. If this card is no longer the
        // source for its key, it hides. Once the key plays, it takes the player's duration if the
        // duration is still unknown or came from the asset. It then shows the controls at once
        // outside released mode, or in released mode once a frame has rendered. Until then it
        // reposts itself every 33 ms.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                try {
                    if (CardVideoPlayer.this.placementValidator != null && CardVideoPlayer.this.handler != null && CardVideoPlayer.this.playing) {
                        if (!CardVideoPlayer.this.placementValidator.isSource(CardVideoPlayer.this.adKey)) {
                            CardVideoPlayer.this.hide();
                            return;
                        }
                        if (CardVideoPlayer.this.placementValidator.isPlaying(CardVideoPlayer.this.adKey)) {
                            if (CardVideoPlayer.this.videoDuration == -1 || CardVideoPlayer.this.durationPending) {
                                CardVideoPlayer.this.durationPending = false;
                                final int position = CardVideoPlayer.this.placementValidator.getDuration();
                                // A non-positive duration from the player is ignored, and the
                                // earlier value stays. The countdown still prefers a positive
                                // lastShowTime; for example, 15000 is kept over a player duration
                                // of 30000.
                                if (position > 0) {
                                    CardVideoPlayer.this.videoDuration = position;
                                    if (CardVideoPlayer.this.countdownView != null) {
                                        if (CardVideoPlayer.this.lastShowTime > 0L) {
                                            CardVideoPlayer.this.countdownView.durationMillis = (int)CardVideoPlayer.this.lastShowTime;
                                        }
                                        else {
                                            CardVideoPlayer.this.countdownView.durationMillis = CardVideoPlayer.this.videoDuration;
                                        }
                                    }
                                    if (CardVideoPlayer.this.videoProgress != null) {
                                        CardVideoPlayer.this.videoProgress.durationMs = CardVideoPlayer.this.videoDuration;
                                    }
                                }
                            }
                            if (!CardVideoPlayer.this.placementValidator.isReleased() || CardVideoPlayer.this.frameRendered) {
                                CardVideoPlayer.this.showControls();
                                return;
                            }
                        }
                        CardVideoPlayer.this.handler.postDelayed(CardVideoPlayer.this.progressRunnable, 33L);
                    }
                }
                catch (Exception ex) {
                    Logger.error(ex);
                }
            }
        };
        // Ticks every 15 ms while this card is the source for its key. Each tick refreshes
        // currentPosition, may mark the impression, then passes the position to each overlay's
        // onTick. Once the card is no longer the source, the loop ends and the card hides;
        // hideControls() also removes pending posts.
        this.countdownRunnable = new Runnable() {
            @Override
            public final void run() {
                try {
                    if (CardVideoPlayer.this.placementValidator != null && CardVideoPlayer.this.placementValidator.isSource(CardVideoPlayer.this.adKey)) {
                        CardVideoPlayer.this.updatePosition();
                        // impressionSent is set once, the first time this key plays unmuted. It is
                        // never cleared here.
                        if (CardVideoPlayer.this.adManager != null && CardVideoPlayer.this.placementValidator.isPlaying(CardVideoPlayer.this.adKey) && !CardVideoPlayer.this.adManager.impressionSent && !CardVideoPlayer.this.placementValidator.isMuted()) {
                            CardVideoPlayer.this.adManager.impressionSent = true;
                        }
                        for (final TimerListener timerListener : CardVideoPlayer.this.overlays) {
                            timerListener.onTick(CardVideoPlayer.this.currentPosition);
                        }
                        if (CardVideoPlayer.this.handler != null) {
                            CardVideoPlayer.this.handler.postDelayed(CardVideoPlayer.this.countdownRunnable, 15L);
                        }
                        return;
                    }
                    CardVideoPlayer.this.hide();
                }
                catch (Exception ex) {
                    Logger.error(ex);
                }
            }
        };
        // onCardAttached later adds the non-null overlay candidates to this list.
        this.overlays = new ArrayList<TimerListener>();
        this.streamUrl = AdSdk.getInstance(this.context).getAppId();
        // On the off-screen timeout: a key this card is the source for is stopped, a new key is
        // built, the position resets to 0, and the cover is reloaded unless the card is destroyed.
        this.adManager.setOffScreenCallback(new ImpressionTracker.OffScreenCallback() {
            @Override
            public final void onTimeout() {
                if (CardVideoPlayer.this.placementValidator != null && CardVideoPlayer.this.placementValidator.isSource(CardVideoPlayer.this.adKey)) {
                    CardVideoPlayer.this.placementValidator.stop(CardVideoPlayer.this.adKey);
                }
                CardVideoPlayer.this.adKey = CardVideoPlayer.this.buildAdKey(CardVideoPlayer.this.adType, CardVideoPlayer.this.adInfo);
                CardVideoPlayer.this.currentPosition = 0;
                CardVideoPlayer.this.frameRendered = false;
                if (CardVideoPlayer.this.coverView != null && !CardVideoPlayer.this.destroyed) {
                    CardVideoPlayer.this.loadImage(AssetType.COVER, CardVideoPlayer.this.coverView);
                }
            }
        });
        // VAST events reach the card listener under its names (START is onSkip, the quartiles
        // onClose, onReplay and onMute, COMPLETE onUnmute, PAUSE onFullScreen, RESUME onExitFullScreen).
        this.addEventListener(new ImpressionTracker.AdEventListener() {
            @Override
            public final void onVideoStart() {
                if (CardVideoPlayer.this.callback != null) {
                    CardVideoPlayer.this.callback.onSkip();
                }
            }

            @Override
            public final void onVideoFirstQuartile() {
                if (CardVideoPlayer.this.callback != null) {
                    CardVideoPlayer.this.callback.onClose();
                }
            }

            @Override
            public final void onVideoMidpoint() {
                if (CardVideoPlayer.this.callback != null) {
                    CardVideoPlayer.this.callback.onReplay();
                }
            }

            @Override
            public final void onVideoThirdQuartile() {
                if (CardVideoPlayer.this.callback != null) {
                    CardVideoPlayer.this.callback.onMute();
                }
            }

            @Override
            public final void onVideoComplete() {
                if (CardVideoPlayer.this.callback != null) {
                    CardVideoPlayer.this.callback.onUnmute();
                }
            }

            @Override
            public final void onVideoMute() {
                if (CardVideoPlayer.this.callback != null) {
                    CardVideoPlayer.this.callback.onImageLoaded(CardVideoPlayer.this.adKey);
                }
            }

            @Override
            public final void onVideoUnmute() {
                if (CardVideoPlayer.this.callback != null) {
                    CardVideoPlayer.this.callback.onVideoUrlLoaded(CardVideoPlayer.this.adKey);
                }
            }

            @Override
            public final void onVideoPause() {
                if (CardVideoPlayer.this.callback != null) {
                    CardVideoPlayer.this.callback.onFullScreen();
                }
            }

            @Override
            public final void onVideoResume() {
                if (CardVideoPlayer.this.callback != null) {
                    CardVideoPlayer.this.callback.onExitFullScreen();
                }
            }

            @Override
            public final void onTrackingUrls(final List<String> list) {
                if (CardVideoPlayer.this.callback != null) {
                    CardVideoPlayer.this.callback.onTrackingUrls(list);
                }
            }
        });
        if (SdkConfig.testMode) {
            this.autoRepeat = false;
        }
    }

    /**
     * Pauses every overlay, cancels both polling loops, and hides the countdown and wave. After a
     * finished non-repeating run it shows the cover and the replay overlay, and adds the
     * watch-again button only when the layout is at least half the screen width; for example, 300
     * / 720 = 0.42 shows the overlay alone. Otherwise the cover is shown only without a
     * controller, in test mode, or in released mode when this card is not the source.
     */
    protected void hideControls() {
        this.controlsShown = false;
        if (this.overlays != null) {
            for (final TimerListener timerListener : this.overlays) {
                timerListener.onPause();
            }
        }
        if (this.handler != null) {
            this.handler.removeCallbacks(this.progressRunnable);
            this.handler.removeCallbacks(this.countdownRunnable);
        }
        if (this.countdownView != null) {
            this.countdownView.setVisibility(8);
        }
        if (this.audioWave != null) {
            this.audioWave.setVisibility(8);
        }
        if (this.playbackStarted && !this.autoRepeat) {
            this.showCover();
            if ((float)this.layout.getWidth() / this.settingsManager.getWidth() < 0.5f) {
                ThreadUtil.setVisibility(0, new View[] { this.replayOverlay });
            }
            else {
                ThreadUtil.setVisibility(0, this.replayOverlay, this.watchAgainButton);
            }
        }
        else if (this.placementValidator == null || (this.placementValidator.isReleased() && !this.placementValidator.isSource(this.adKey)) || SdkConfig.testMode) {
            this.showCover();
        }
    }

    /**
     * Starts the 15 ms countdown loop and reports start and visibility to videoProgress and the ad
     * manager. It then swaps the cover for the live overlays and drops the replay views and any
     * cover snapshot. Narrow mode is reapplied last, so that on narrow layouts the overlays made
     * visible here are hidden again.
     */
    protected void showControls() {
        this.controlsShown = true;
        if (this.handler != null) {
            this.handler.post(this.countdownRunnable);
        }
        if (this.countdownView != null) {
            this.countdownView.setVisibility(0);
        }
        if (this.audioWave != null) {
            this.audioWave.setVisibility(0);
        }
        if (this.videoProgress != null) {
            this.videoProgress.notifyStart();
        }
        if (this.adManager != null) {
            this.adManager.onVideoStart();
            if (this.expanded) {
                this.adManager.onVisible();
            }
            else {
                this.adManager.notifyVisibility();
            }
        }
        ThreadUtil.setVisibility(8, new View[] { this.coverView });
        ThreadUtil.setVisibility(0, this.adCounter, this.audioButton, this.audioWave, this.countdownView, this.wifiTagView, this.slidingTextView, this.iconView, this.sponsorIconView);
        this.hideReplayViews();
        this.clearCoverSnapshot();
        if (this.textureView != null) {
            this.textureView.snapshotOnDetach = true;
        }
        this.updateNarrowMode(this.layout.getWidth());
    }

    /**
     * Logs the error, and posts hideControls() to the handler only when the controls are showing.
     * It returns true to the engine in every case.
     */
    protected boolean onPlayerError(final PlayerEngine playerEngine, final JSONObject jsonObject) {
        Logger.debug("CARD_VIDEO_PLAYER", "onError, %s", new Object[] { jsonObject.toString() });
        if (this.controlsShown && this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        CardVideoPlayer.this.hideControls();
                    }
                    catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
            });
        }
        return true;
    }

    @Override
    public final boolean onStart() {
        if (!super.onStart()) {
            return false;
        }
        if (this.overlays != null && this.overlays.size() > 0) {
            for (final TimerListener timerListener : this.overlays) {
            }
        }
        return true;
    }

    @Override
    public View.OnTouchListener getExtraTouchListener() {
        return this.touchHandler;
    }

    @Override
    public final boolean onStop() {
        if (!super.onStop()) {
            return false;
        }
        if (this.overlays != null && this.overlays.size() > 0) {
            for (final TimerListener timerListener : this.overlays) {
            }
        }
        return true;
    }

    @Override
    public void onShow() {
        this.expanded = true;
        if (this.audioWave != null) {
            this.audioWave.useMainDrawables();
        }
        if (this.audioButton != null) {
            this.audioButton.setBackgroundDrawable(this.drawableProvider.getDrawable("stream_audio_off.png"));
        }
        if (this.placementValidator != null && this.placementValidator.isPlaying(this.adKey)) {
            this.placementValidator.setMuted(this.expanded);
            if (this.adManager != null) {
                this.adManager.onVisible();
            }
        }
    }

    @Override
    public void onHide() {
        this.expanded = false;
        if (this.audioWave != null) {
            this.audioWave.useAltDrawables();
        }
        if (this.audioButton != null) {
            this.audioButton.setBackgroundDrawable(this.drawableProvider.getDrawable("stream_audio_on.png"));
        }
        if (this.placementValidator != null && this.placementValidator.isPlaying(this.adKey)) {
            this.placementValidator.setMuted(this.expanded);
            if (this.adManager != null) {
                this.adManager.notifyVisibility();
            }
        }
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Acts only when both the cover and the texture view exist. The old background's drawable
     * callback is cleared before the drawable is removed. The tag is reset to NONE, and the
     * texture's own snapshot is cleared with it.
     */
    private void clearCoverSnapshot() {
        if (this.coverView != null && this.textureView != null) {
            final Drawable background = this.coverView.getBackground();
            if (background != null) {
                background.setCallback(null);
            }
            this.coverView.setBackgroundDrawable(null);
            this.coverView.setTag(UpdatePolicy.NONE);
            this.textureView.clearSnapshot();
        }
    }

    /**
     * Runs playRunnable directly on the calling thread; it is not posted.
     */
    protected final void startPlayback() {
        Logger.debug("CARD_VIDEO_PLAYER", "play video", new Object[0]);
        this.playRunnable.run();
    }

    protected AnimatedFrameLayout createAudioWave() {
        // Frame count is the wave's width, frame index its height, frame delay and frame offset its top
        // and left margins.
        final AnimatedFrameLayout.SlotData slotData = new AnimatedFrameLayout.SlotData() {
            @Override
            public final int getFrameCount() {
                // Four widths minus three spacings; for example, bar width 6 and spacing 2 give 4
                // * 6 - 3 * 2 = 18.
                return this.getWidth() * 4 - this.getSpacing() * 3;
            }
            
            @Override
            public final int getFrameIndex() {
                return CardVideoPlayer.this.settingsManager.getValue(ScreenLayout2.LayoutKey.STREAM_AUDIO_WAVE_HEIGHT);
            }
            
            @Override
            public final int getFrameOffset() {
                return CardVideoPlayer.this.settingsManager.getValue(ScreenLayout2.LayoutKey.STREAM_AUDIO_WAVE_MARGIN_LEFT);
            }
            
            @Override
            public final int getFrameDelay() {
                return CardVideoPlayer.this.settingsManager.getValue(ScreenLayout2.LayoutKey.STREAM_AUDIO_WAVE_MARGIN_TOP);
            }
            
            @Override
            public final int getTopOffset() {
                return CardVideoPlayer.this.settingsManager.getValue(ScreenLayout2.LayoutKey.STREAM_AUDIO_LONG_BAR_MIN_HEIGHT);
            }
            
            @Override
            public final int getHeight() {
                return CardVideoPlayer.this.settingsManager.getValue(ScreenLayout2.LayoutKey.STREAM_AUDIO_LONG_BAR_MAX_HEIGHT);
            }
            
            @Override
            public final int getWidth() {
                return CardVideoPlayer.this.settingsManager.getValue(ScreenLayout2.LayoutKey.STREAM_AUDIO_LONG_BAR_WIDTH);
            }
            
            @Override
            public final int getBottomInset() {
                return CardVideoPlayer.this.settingsManager.getValue(ScreenLayout2.LayoutKey.STREAM_AUDIO_LONG_BAR_SHADOW_SIZE);
            }
            
            @Override
            public final int getSpacing() {
                return CardVideoPlayer.this.settingsManager.getValue(ScreenLayout2.LayoutKey.STREAM_AUDIO_LONG_BAR_INNER_MARGIN);
            }
            
            @Override
            public final Drawable getTopImage() {
                return CardVideoPlayer.this.drawableProvider.getDrawable("stream_eq_shadow_top.png");
            }
            
            @Override
            public final Drawable getMiddleImage() {
                return CardVideoPlayer.this.drawableProvider.getDrawable("stream_eq_shadow_bottom.png");
            }
            
            @Override
            public final Drawable getLowerImage() {
                return CardVideoPlayer.this.drawableProvider.getDrawable("stream_eq_on.png");
            }
            
            @Override
            public final Drawable getBottomImage() {
                return CardVideoPlayer.this.drawableProvider.getDrawable("stream_eq_off.png");
            }
        };
        // -2 is WRAP_CONTENT. The wave is pinned top-left (rules 10 and 9), and its touches go to
        // the shared touch handler.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, slotData.getFrameIndex());
        layoutParams.addRule(10);
        layoutParams.addRule(9);
        layoutParams.topMargin = slotData.getFrameDelay();
        layoutParams.leftMargin = slotData.getFrameOffset();
        final AnimatedFrameLayout create = AnimatedFrameLayout.create(this.context, slotData, layoutParams, ScreenController.ScreenMode.NORMAL);
        create.setOnTouchListener(this.touchHandler);
        return create;
    }
    
    /**
     * The exact inverse of the visibility swap in showControls(): the cover becomes visible and
     * the same list of live overlays is hidden.
     */
    public final void showCover() {
        ThreadUtil.setVisibility(0, new View[] { this.coverView });
        ThreadUtil.setVisibility(8, this.adCounter, this.audioButton, this.audioWave, this.countdownView, this.wifiTagView, this.slidingTextView, this.iconView, this.sponsorIconView);
    }

    protected final void hideReplayViews() {
        ThreadUtil.setVisibility(8, this.replayOverlay, this.watchAgainButton);
    }

    @Override
    protected void onContentWidthChanged(final int width) {
        super.onContentWidthChanged(width);
        if (this.countdownView != null) {
            this.countdownView.setExpanded(this.isFullSize);
        }
        if (this.rootLayout != null) {
            this.rootLayout.setLayoutParams(this.createVideoLayoutParams());
        }
        if (SdkConfig.testMode && this.surfaceView != null) {
            this.surfaceView.setLayoutParams(this.createSurfaceLayoutParams());
        }
        else if (this.textureView != null) {
            this.textureView.setLayoutParams(this.createSurfaceLayoutParams());
        }
        if (this.coverView != null) {
            this.coverView.setLayoutParams(this.createCoverLayoutParams());
        }
        if (this.replayOverlay != null) {
            this.replayOverlay.setLayoutParams(this.createFullParams());
        }
        if (this.watchAgainButton != null) {
            this.watchAgainButton.setLayoutParams(this.createWatchAgainParams());
        }
        this.updateNarrowMode(width);
        this.layoutAdView();
    }

    @Override
    protected final void updateNarrowMode(final int n) {
        super.updateNarrowMode(n);
        if (this.narrowScreen) {
            ThreadUtil.setVisibility(8, this.audioWave, this.countdownView, this.wifiTagView, this.audioButton, this.slidingTextView, this.watchAgainButton);
            if (this.replayOverlay != null) {
                this.replayOverlay.setEnabled(true);
                this.replayOverlay.setClickable(true);
                this.replayOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        if (CardVideoPlayer.this.adManager != null) {
                            CardVideoPlayer.this.adManager.onAdEnd();
                        }
                        if (CardVideoPlayer.this.replayPending) {
                            CardVideoPlayer.this.replayPending = false;
                            CardVideoPlayer.this.onHide();
                        }
                        CardVideoPlayer.this.show();
                    }
                });
            }
        }
        else {
            ThreadUtil.setVisibility(0, this.audioWave, this.countdownView, this.wifiTagView, this.slidingTextView, this.audioButton);
            if (this.replayOverlay != null) {
                this.replayOverlay.setEnabled(false);
                this.replayOverlay.setClickable(false);
                this.replayOverlay.setOnClickListener(null);
                if (this.replayOverlay.getVisibility() == 0 && this.watchAgainButton != null) {
                    this.watchAgainButton.setVisibility(0);
                }
            }
        }
    }

    @Override
    public final int getCustomWidth() {
        return this.currentPosition;
    }

    @Override
    public final int getCustomHeight() {
        if (this.videoDuration == -1 && this.adInfo.hasAsset(AssetType.VIDEO)) {
            this.videoDuration = ((VideoAsset)this.adInfo.getAsset(AssetType.VIDEO)).duration;
            this.durationPending = true;
        }
        return this.videoDuration;
    }

    // Texture playback checks progress right away, other playback after a short delay.
    private void startProgressPolling() {
        // Does nothing unless playing. Outside released mode the first check is posted 150 ms
        // later.
        if (this.playing) {
            if (this.placementValidator.isReleased()) {
                this.progressRunnable.run();
                return;
            }
            if (this.handler != null) {
                this.handler.postDelayed(this.progressRunnable, 150L);
            }
        }
    }

    // Takes the player's position, ignoring values outside the known duration.
    private void updatePosition() {
        // For example, with a duration of 30000, a reported 31000 or -5 leaves currentPosition
        // unchanged.
        if (this.placementValidator != null && this.placementValidator.isPlaying(this.adKey)) {
            final int position = this.placementValidator.getPosition();
            if (position >= 0 && position <= this.videoDuration) {
                this.currentPosition = position;
            }
        }
    }
}
