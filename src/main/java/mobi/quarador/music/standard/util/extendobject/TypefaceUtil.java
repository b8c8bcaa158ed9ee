/*
 * Applies a cached asset typeface, with a style, to any TextView. A null font name or a failed
 * load leaves the view's typeface unchanged.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public final class TypefaceUtil {

    public static void applyTypeface(TextView view, String font, int style, Context context) {
        if (font == null) {
            return;
        }
        Typeface typeface = TypefaceCache.getTypeface(font, context);
        if (typeface != null) {
            // The two-argument setTypeface combines the typeface with the style bits. Style 0
            // keeps it as loaded.
            view.setTypeface(typeface, style);
        }
    }
}
