/*
 * Lets a view report normal or full-screen mode and be resized by width and height ratios.
 */
package com.elderix.sdk.ad.render;

public interface ScreenController {
  ScreenController.ScreenMode getScreenMode();

  void setSize(double widthRatio, double heightRatio);

  public static enum ScreenMode {
    NORMAL,
    FULL_SCREEN
  }
}
