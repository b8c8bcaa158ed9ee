/*
 * Loads typefaces from the app's assets and keeps each one in a static table keyed by asset path,
 * so repeated requests share one Typeface.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public final class TypefaceCache {
    private static Hashtable<String, Typeface> cache =
            new Hashtable<String, Typeface>();

    public static Typeface getTypeface(String font, Context context) {
        Typeface typeface = cache.get(font);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), font);
            } catch (Exception e) {
                // A failed load returns null and caches nothing, so the next call with the same
                // path tries the asset again.
                return null;
            }
            cache.put(font, typeface);
        }
        return typeface;
    }
}
