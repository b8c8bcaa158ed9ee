/*
 * Receives periodic ticks and a pause signal, as ImageCard's ticker sends to its overlays.
 */
package com.elderix.sdk.ad.render;

public interface TimerListener {
  void onTick(int tick);

  void onPause();
}
