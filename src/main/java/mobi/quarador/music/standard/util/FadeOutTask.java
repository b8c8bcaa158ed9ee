/*
 * Lowers the player's volume in a straight line to zero in 100 ms steps, posting itself again on
 * the player's handler until the duration is used up.
 */
package mobi.quarador.music.standard.util;

public final class FadeOutTask implements Runnable {
  // counts down from duration to zero
  private float elapsedMs;
  private float fadeVolume = 0;
  final int duration;
  final float startVolume;
  final MusicPlayer musicPlayer;

  public FadeOutTask(MusicPlayer musicPlayer, int duration, float startVolume) {
    this.musicPlayer = musicPlayer;
    this.duration = duration;
    this.startVolume = startVolume;
    elapsedMs = duration;
  }

  @Override
  public void run() {
    elapsedMs -= 100.0F;
    // With duration 1000 and startVolume 0.8, the first run sets 0.72 and the tenth sets 0, after
    // which no further run is posted.
    fadeVolume = (startVolume * elapsedMs / duration);
    if (musicPlayer.exoPlayer != null) {
      musicPlayer.exoPlayer.setVolume(fadeVolume);
    }
    if (elapsedMs > 0.0F) {
      musicPlayer.handler.postDelayed(this, 100L);
    }
  }
}
