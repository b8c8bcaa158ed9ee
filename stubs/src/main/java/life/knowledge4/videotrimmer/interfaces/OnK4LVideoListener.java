// Stand-in for K4LVideoTrimmer's interfaces.OnK4LVideoListener (life.knowledge4:videotrimmer is
// not served): told when the video is ready to show; does nothing unless overridden.
package life.knowledge4.videotrimmer.interfaces;

public interface OnK4LVideoListener {
    default void onVideoPrepared() {
    }
}
