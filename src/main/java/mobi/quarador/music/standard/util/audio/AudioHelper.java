/*
 * Reads the device ringer mode and music-stream volume through the system AudioManager, and asks
 * MusicService to pause playback. Every method is static and needs only a Context, except the
 * pause request, which also reads the app-wide play state.
 */
package mobi.quarador.music.standard.util.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.service.MusicService;

public final class AudioHelper {
    private static AudioHelper INSTANCE = new AudioHelper();

    public static AudioHelper getInstance() {
        return INSTANCE;
    }

    private AudioHelper() {

    }

    /**
     * Vibrate mode counts as silent, so this returns true for both silent and vibrate and false
     * for normal ringing.
     */
    public static boolean isSilentMode(Context context) {
        int audioRingMode;
        audioRingMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        switch (audioRingMode) {
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks only the music stream, so the ringer or other streams being muted does not count.
     */
    public static boolean isMuted(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    public static int getVolume(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * The pause action is sent to MusicService only while something is playing, so nothing is sent
     * when playback is already stopped.
     */
    public static void sendPauseIntent(Context context) {
        if (SysApplication.getInstance().playMusicViewModel.isPlaying()) {
            Intent playerIntent = new Intent(context, MusicService.class);
            playerIntent.setAction("mobi.quarador.music.standard.CHANGE_PAUSE");
            context.startService(playerIntent);
        }
    }
}
