package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that tells its host when a touch ends (finger lifted or gesture cancelled), so the host
 * can bring back the bars and pull-to-refresh the page scroll hid.
 */
public class CallbackWebView extends WebView {

    public interface Callbacks {
        void enableSwipeRefreshLayout();
    }

    private Callbacks callbacks;

    public CallbackWebView(Context context) {
        super(context);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (callbacks != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            callbacks.enableSwipeRefreshLayout();
        }
        return super.onTouchEvent(event);
    }
}
