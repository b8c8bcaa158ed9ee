// Stand-in for K4LVideoTrimmer's interfaces.OnTrimVideoListener (life.knowledge4:videotrimmer is
// not served): told when trimming starts, its result file, a cancel and an error.
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
