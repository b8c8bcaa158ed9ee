/*
 * Toggles the video's mute state when the mute control is tapped. On muting, it resumes the music
 * player if music was playing when the video was last unmuted. wasPlayingBeforeMute is sampled
 * only when leaving the muted state and consumed on the next mute. That mute restarts MusicPlayer
 * and updates the notification and the music view model.
 */
package mobi.quarador.music.standard.video;

import android.view.View;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.MusicPlayer;
import mobi.quarador.music.standard.util.NotificationHelper;

final class MuteClickListener implements View.OnClickListener {

    final VideoControls controls;

    MuteClickListener(VideoControls controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View v) {
        if (controls.muted) {
            // Sampled just before unmuting, because setMuted(false) marks the music model as not
            // playing and requests audio focus.
            this.controls.wasPlayingBeforeMute = MusicPlayer.instance != null && MusicPlayer.instance.isPlaying();
        }
        this.controls.muted = !this.controls.muted;
        VideoManager.getInstance().setMuted(this.controls.muted);

        if (this.controls.muted && this.controls.wasPlayingBeforeMute) {
            // Cleared before resuming, so a further mute/unmute cycle samples the music state
            // afresh.
            this.controls.wasPlayingBeforeMute = false;
            MusicPlayer.instance.play(false);
            NotificationHelper.getInstance().updatePlayButton("pause");
            NotificationHelper.getInstance().showNotification();
            SysApplication.getInstance().playMusicViewModel.setPlaying(true);
        }
    }
}
