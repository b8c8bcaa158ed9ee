/*
 * A single process-wide holder of the default SharedPreferences and the display's pixel width and
 * height. These are taken from the application context on the first getInstance call. setViewSize
 * is a separate static helper for layout parameters.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * The app's shared preferences (the default ones) and the screen size, read once.
 */
public class AppSettings {
    private static AppSettings instance;

    public final SharedPreferences preferences;
    public final int screenWidth;
    public final int screenHeight;

    private AppSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The size is read only once, so a later rotation or resize does not change these values.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) instance = new AppSettings(context.getApplicationContext());
        return instance;
    }

    /** Gives the view the width and height in pixels. */
    public static void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view with no layout params gets plain ViewGroup.LayoutParams. Existing params are
        // edited in place, so their other fields, such as margins, are kept.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        // Setting the params again is what asks the view for a new layout; changing their fields
        // alone would not.
        view.setLayoutParams(params);
    }
}
