// Stand-in for ExoMedia's core.video.scale.ScaleType (ExoMedia 3 is not served): how the video is
// fitted into its view.
package com.devbrackets.android.exomedia.core.video.scale;

public enum ScaleType {
    FIT_CENTER,
    CENTER_CROP
}
