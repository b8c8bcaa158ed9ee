/*
 * Routes taps on ClickableSpan text in a TextView. On touch down over a span it selects the span's
 * text and records the time. On touch up over a span it fires the span's onClick only if the press
 * was short. Touches away from any span clear the selection, and every other action goes on to
 * LinkMovementMethod. One shared instance comes from getInstance.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public final class ClickableLinkMovement extends LinkMovementMethod {
    private static ClickableLinkMovement instance;
    /**
     * Time of the last ACTION_DOWN on a span. It lives on the shared instance, so every TextView
     * using getInstance reads and writes the same value.
     */
    private long lastClickTime = 0;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Touch coordinates are relative to the view, but the Layout works in text
            // coordinates. The steps below subtract padding and add scroll: a tap at x=50 with
            // left padding 10 and scrollX 30 becomes x=70.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range returns every span covering the tapped character. When spans
            // overlap, only the first one is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // Only a quick tap (under 500 ms since touch down) counts as a click
                    if (System.currentTimeMillis() - lastClickTime < 500) {
                        link[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                    lastClickTime = System.currentTimeMillis();
                }
                // Returning true consumes the event, so LinkMovementMethod never handles a down or
                // up that landed on a span.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * The instance is created lazily on first call, with no locking.
     */
    public static ClickableLinkMovement getInstance() {
        if (instance == null) {
            instance = new ClickableLinkMovement();
        }

        return instance;
    }
}
