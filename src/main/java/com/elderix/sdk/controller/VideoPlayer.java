/*
 * Wraps one PlayerEngine so that a single ad source at a time owns playback, named by the source
 * string that control calls must match. prepare stops the previous owner, sets volume and
 * listeners, gives the engine a surface and media, and starts asynchronous preparation. The
 * prepared callback then starts playback only if the same source still owns the player and nothing
 * paused or stopped it meanwhile. Engine callbacks may arrive on any thread and are handled on the
 * main thread, either directly or by posting through a main-looper Handler; public methods and the
 * prepared handling share the instance monitor.
 */
package com.elderix.sdk.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.elderix.sdk.core.image.CompleteListener;
import com.elderix.sdk.core.image.ErrorListener;
import com.elderix.sdk.core.image.OnReadyListener;
import com.elderix.sdk.core.image.PlayerEngine;
import com.elderix.sdk.animation.ImpressionTracker;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.ThreadUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

public final class VideoPlayer
{
    /**
     * Names the owner of the current playback; pause, resume, stop, isPlaying and isSource ignore
     * or reject any other string, and null means no owner.
     */
    private String           source                = null;
    private boolean          trackingEnabled       = false;

    private Context          context               = null;
    private boolean          muted                 = false;

    /**
     * Wall-clock time of the last completion callback, used to drop completions that come within
     * one second of the previous one.
     */
    private long             lastCallbackTime      = 0;

    /**
     * True from a successful prepare until the prepared callback consumes it; pause and stop clear
     * it and resume sets it, so it decides whether that callback may start playback.
     */
    private boolean          playing               = false;

    /**
     * Bound to the main looper, so work posted through it runs on the main thread whichever thread
     * the engine reports from.
     */
    Handler                  mainHandler            = null;

    /**
     * Null after the context-only constructor; the getters then return 0 or false and setSurface
     * does nothing, while prepare's calls on the null engine throw inside configure and are
     * logged, so nothing starts.
     */
    public PlayerEngine      player                = null;

    /**
     * This class only ever passes the engine's duration, from the completion handler.
     */
    public interface PositionListener
    {
        void onPosition(int position);
    }

    public VideoPlayer(Context context)
    {
        this.context = context;

        mainHandler = new Handler(Looper.getMainLooper());
    }

    public VideoPlayer(Context context, PlayerEngine player)
    {
        this.context = context;

        this.player = player;

        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * True only when the given source owns the player and the engine reports that it is playing.
     */
    public synchronized boolean isPlaying(String source)
    {
        if (this.source == null || this.source.equals(source) == false)
        {
            return false;
        }
        return this.player != null ? this.player.isPlaying() : false;
    }

    public synchronized boolean isSource(String source)
    {
        if (this.source == null || this.source.equals(source) == false)
        {
            return false;
        }
        return true;
    }

    public synchronized void setSurface(Surface surface)
    {
        if (this.player != null)
        {
            this.player.setSurface(surface);
        }
    }

    /**
     * Pauses around the surface swap and then always starts, so a video that was paused before the
     * call plays afterwards; the playing flag is not touched.
     */
    public synchronized void resetSurface(Surface surface)
    {
        if (this.player != null)
        {
            this.player.pause();
            this.player.setSurface(surface);
            this.player.start();

        }
    }

    public synchronized int getPosition()
    {
        return this.player != null ? this.player.getCurrentPosition() : 0;
    }

    public synchronized int getDuration()
    {
        return this.player != null ? this.player.getDuration() : 0;
    }

    public synchronized boolean isMuted()
    {
        return this.muted;
    }

    /**
     * Muting sets both channels to 0 and unmuting to full volume 1; the flag changes even with no
     * engine, though the next configure overwrites it from maxVolume.
     */
    public synchronized void setMuted(boolean muted)
    {
        float volume = muted ? 0f : 1f;
        this.muted = muted;

        if (this.player != null)
        {
            this.player.setVolume(volume, volume);
        }
    }

    /**
     * Streaming variant: videoUrl goes to the engine as a path, and the prepared callback seeks to
     * delay before starting. Nothing is prepared if configure fails, and any exception is logged
     * and swallowed, so the caller gets no failure signal.
     */
    public synchronized void prepare(final ImpressionTracker tracker,
                                     final String source,
                                     Surface surface,
                                     float maxVolume,
                                     String videoUrl,
                                     final boolean trackingEnabled,
                                     final int delay,
                                     final OnReadyListener onReady,
                                     final CompleteListener onComplete,
                                     final ErrorListener onError,
                                     final PositionListener onPosition)
    {
        try
        {
            if (!configure(tracker, source, maxVolume, trackingEnabled, delay, onReady, onComplete, onError, onPosition, true))
            {
                return;
            }

            this.player.setSurface(surface);
            this.player.setVideoPath(videoUrl);
            this.player.prepareAsync();
            // Set only after prepareAsync has been issued, so this call's prepared callback finds
            // it true unless pause or stop runs first.
            this.playing = true;
        }
        catch (Exception ex)
        {
            Logger.log(ex);
        }
    }

    /**
     * File variant: videoUrl must be a local file path, the engine gets the open file's
     * descriptor, and the prepared callback starts without seeking to delay.
     */
    public synchronized void prepare(final ImpressionTracker tracker,
                                     final String source,
                                     SurfaceHolder holder,
                                     float maxVolume,
                                     String videoUrl,
                                     final boolean trackingEnabled,
                                     final int delay,
                                     final OnReadyListener onReady,
                                     final CompleteListener onComplete,
                                     final ErrorListener onError,
                                     final PositionListener onPosition)
    {
        try
        {
            if (!configure(tracker, source, maxVolume, trackingEnabled, delay, onReady, onComplete, onError, onPosition, false))
            {
                return;
            }

            this.player.setDisplay(holder);

            File f = new File(videoUrl);

            // A missing or unreadable file throws here, after configure has already stopped the
            // previous owner and recorded the new source; the exception is logged.
            FileInputStream fin = new FileInputStream(f);
            try
            {
                FileDescriptor fd = fin.getFD();
                this.player.setDataSource(fd);
            }
            finally
            {
                fin.close();
            }

            this.player.prepareAsync();
            this.playing = true;
        }
        catch (Exception ex)
        {
            Logger.log(ex);
        }
    }

    /**
     * Shared setup for both prepare variants; it logs and returns false when any step throws.
     * streaming records which variant called, and both listeners below capture it along with the
     * other arguments, so each prepare installs listeners bound to its own source and options.
     */
    private boolean configure(final ImpressionTracker tracker,
                              final String source,
                              float maxVolume,
                              final boolean trackingEnabled,
                              final int delay,
                              final OnReadyListener onReady,
                              final CompleteListener onComplete,
                              final ErrorListener onError,
                              final PositionListener onPosition,
                              final boolean streaming)
    {
        try
        {
            // Stopping the current owner first releases its playback and detaches its listeners
            // before the engine is reset for the new source.
            if (this.source != null)
            {
                this.stop(this.source);
            }

            // Any maxVolume above 0 counts as unmuted; e.g. 0.5 gives muted false and volume 0.5
            // on both channels, while 0 gives muted true.
            if (maxVolume > 0)
            {
                this.muted = false;
            }
            else
            {
                this.muted = true;
            }
            this.source = source;
            this.trackingEnabled = trackingEnabled;

            this.player.setVolume(maxVolume, maxVolume);
            this.player.reset();
            this.player.setup();
            this.player.setErrorListener(onError);

            // Completion is handled on the main thread; the posted branch below repeats the same
            // steps when the main looper reaches it.
            this.player.setCompleteListener(new CompleteListener()
            {
                @Override
                public void onComplete(final PlayerEngine player)
                {
                    try
                    {
                        if (ThreadUtil.isMainThread())
                        {
                            try
                            {
                                // completions repeated within a second do not notify the listeners again
                                boolean callOnPosition = true;
                                long curTime = System.currentTimeMillis();
                                if (Math.abs(curTime - lastCallbackTime) < 1000)
                                {
                                    callOnPosition = false;
                                }
                                // The timestamp is refreshed even when the callback is dropped, so
                                // a burst stays quiet: completions at 5000, 5600 and 6400 ms
                                // notify only at 5000, because each gap from the previous one is
                                // under 1000.
                                lastCallbackTime = curTime;

                                if (callOnPosition && onPosition != null)
                                {
                                    // Reports the duration as the final position, because playback
                                    // has reached its end.
                                    onPosition.onPosition(player.getDuration());
                                }

                                if (trackingEnabled)
                                {
                                    AdSdk adSdk = AdSdk.getInstance(context);
                                    // replay is true only when the AdSdk instance is enabled and
                                    // initialized and has a started adEngine; if any of these is
                                    // missing it is false.
                                    boolean replay = adSdk.enabled && adSdk.initialized ? adSdk.adEngine == null ? false : adSdk.adEngine.isStarted() : false;

                                    // With replay true, the completion is reported, subject to the
                                    // one-second throttle; otherwise the video loops and
                                    // onComplete is not called.
                                    if (replay)
                                    {
                                        if (callOnPosition && onComplete != null)
                                        {
                                            onComplete.onComplete(player);
                                        }
                                    }
                                    else
                                    {
                                        // Only the streaming variant seeks back to 0 before
                                        // restarting; the file variant calls start alone.
                                        if (streaming)
                                        {
                                            player.seekTo(0);
                                        }
                                        player.start();
                                    }
                                }
                                else
                                {
                                    // Without tracking, every completion outside the throttle
                                    // window reaches onComplete.
                                    if (callOnPosition && onComplete != null)
                                    {
                                        onComplete.onComplete(player);
                                    }
                                }
                            }
                            catch (Throwable ex)
                            {
                                Logger.log(ex);
                            }
                        }
                        else
                        {
                            // The engine reported off the main thread, so the same steps run later
                            // on the main looper; the throttle then measures the time the post
                            // runs, not the time the completion was reported.
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        boolean callOnPosition = true;
                                        long curTime = System.currentTimeMillis();
                                        if (Math.abs(curTime - lastCallbackTime) < 1000)
                                        {
                                            callOnPosition = false;
                                        }
                                        lastCallbackTime = curTime;

                                        if (callOnPosition && onPosition != null)
                                        {
                                            onPosition.onPosition(player.getDuration());
                                        }

                                        if (trackingEnabled)
                                        {
                                            AdSdk adSdk = AdSdk.getInstance(context);
                                            boolean replay = adSdk.enabled && adSdk.initialized ? adSdk.adEngine == null ? false : adSdk.adEngine.isStarted() : false;

                                            if (replay)
                                            {
                                                if (callOnPosition && onComplete != null)
                                                {
                                                    onComplete.onComplete(player);
                                                }
                                            }
                                            else
                                            {
                                                if (streaming)
                                                {
                                                    player.seekTo(0);
                                                }
                                                player.start();
                                            }
                                        }
                                        else
                                        {
                                            if (callOnPosition && onComplete != null)
                                            {
                                                onComplete.onComplete(player);
                                            }
                                        }
                                    }
                                    catch (Throwable ex)
                                    {
                                        Logger.log(ex);
                                    }
                                }
                            });
                        }
                    }
                    catch (Exception ex)
                    {
                        Logger.log(ex);
                    }
                }
            });

            // Prepared handling, like completion, runs on the main thread, either directly or
            // through mainHandler.
            this.player.setPreparedListener(new OnReadyListener()
            {
                @Override
                public void onReady(final PlayerEngine player)
                {
                    try
                    {
                        if (ThreadUtil.isMainThread())
                        {
                            try
                            {
                                // Takes the instance lock because this callback can race with
                                // pause, stop and a new prepare; isSource and the public methods
                                // use the same monitor, which is reentrant here.
                                synchronized (VideoPlayer.this)
                                {
                                // source is the value captured for this prepare, so a callback
                                // left from an earlier source finds another owner and does
                                // nothing; clearing playing turns a repeated prepared callback
                                // into a no-op.
                                if (isSource(source) && playing)
                                {
                                    playing = false;

                                    if (tracker != null)
                                    {
                                        // The tracker first gets the current position, then a
                                        // visibility signal that depends on mute state: onVisible
                                        // when muted, notifyVisibility otherwise.
                                        tracker.onTick(player.getCurrentPosition());

                                        if (muted)
                                        {
                                            tracker.onVisible();
                                        }
                                        else
                                        {
                                            tracker.notifyVisibility();
                                        }

                                        // onLoaded fires for each registered callback only while
                                        // the tracker is active, and before playback starts.
                                        if (tracker.active)
                                        {
                                            for (ImpressionTracker.TrackerCallback callback : tracker.callbacks)
                                            {
                                                callback.onLoaded();
                                            }
                                        }
                                    }

                                    // delay is used as a start offset only when streaming; any
                                    // positive delay also calls tracker.onVideoResume once start
                                    // has been issued.
                                    if (streaming)
                                    {
                                        player.seekTo(delay);
                                    }
                                    player.start();

                                    if (tracker != null && delay > 0)
                                    {
                                        tracker.onVideoResume();
                                    }

                                    // onReady runs last, after start, while still holding the
                                    // instance lock.
                                    if (onReady != null)
                                    {
                                        onReady.onReady(player);
                                    }
                                }
                                }
                            }
                            catch (Throwable ex)
                            {
                                Logger.log(ex);
                            }
                        }
                        else
                        {
                            // The same steps, posted to the main looper; the owner and playing
                            // checks happen when the post runs, so a pause or stop issued in
                            // between still prevents the start.
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        synchronized (VideoPlayer.this)
                                        {
                                        if (isSource(source) && playing)
                                        {
                                            playing = false;

                                            if (tracker != null)
                                            {
                                                tracker.onTick(player.getCurrentPosition());

                                                if (muted)
                                                {
                                                    tracker.onVisible();
                                                }
                                                else
                                                {
                                                    tracker.notifyVisibility();
                                                }

                                                if (tracker.active)
                                                {
                                                    for (ImpressionTracker.TrackerCallback callback : tracker.callbacks)
                                                    {
                                                        callback.onLoaded();
                                                    }
                                                }
                                            }

                                            if (streaming)
                                            {
                                                player.seekTo(delay);
                                            }
                                            player.start();

                                            if (tracker != null && delay > 0)
                                            {
                                                tracker.onVideoResume();
                                            }

                                            if (onReady != null)
                                            {
                                                onReady.onReady(player);
                                            }
                                        }
                                        }
                                    }
                                    catch (Throwable ex)
                                    {
                                        Logger.log(ex);
                                    }
                                }
                            });
                        }
                    }
                    catch (Exception ex)
                    {
                        Logger.log(ex);
                    }
                }
            });

            return true;
        }
        catch (Exception ex)
        {
            Logger.log(ex);
            return false;
        }
    }

    /**
     * Clearing playing also keeps a pending prepared callback from starting playback; the engine
     * is paused only if it reports that it is playing.
     */
    public synchronized void pause(String _source)
    {
        if (this.source == null || this.source.equals(_source) == false)
        {
            return;
        }

        this.playing = false;
        if (this.player.isPlaying())
        {
            this.player.pause();
        }
    }

    /**
     * Setting playing lets a prepared callback that has not run yet start playback; if the engine
     * is not playing, it is started now.
     */
    public synchronized void resume(String _source)
    {
        if (this.source == null || this.source.equals(_source) == false)
        {
            return;
        }

        this.playing = true;
        if (this.player.isPlaying() == false)
        {
            this.player.start();
        }
    }

    public synchronized void stop(String _source)
    {
        if (this.source == null || this.source.equals(_source) == false)
        {
            return;
        }
        this.playing = false;

        // Any Throwable from stop or release is swallowed, so the check below decides whether
        // ownership ends.
        try
        {
            if (this.player.isPlaying())
            {
                this.player.stop();
            }
            this.player.release();
        }
        catch (Throwable e)
        {
        }

        // Ownership is dropped and listeners detached only when the engine reports itself
        // released; otherwise source stays set, so a later stop for the same source tries again.
        if (this.player != null && this.player.isReleased() == true)
        {
            this.source = null;
            this.player.setPreparedListener((OnReadyListener)null);
            this.player.setErrorListener((ErrorListener)null);
            this.player.setCompleteListener((CompleteListener)null);
        }
    }

    /**
     * Returns false when there is no engine at all.
     */
    public boolean isReleased()
    {
        return this.player != null ? this.player.isReleased() : false;
    }
}
