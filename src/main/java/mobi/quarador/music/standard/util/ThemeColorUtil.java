/*
 * Derives theme tints from the app's colour resources and applies them to icons, backgrounds and
 * HTML text. At class load it decides whether white or black text contrasts better with
 * main_color, so SysApplication must already have an instance by then.
 */
package mobi.quarador.music.standard.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;

import quarador.android.a637.R;

import mobi.quarador.music.standard.application.SysApplication;

/**
 * Theme color utility
 */
public final class ThemeColorUtil {
    private static int contrastColor;

    static {
        int primaryColor = ContextCompat.getColor(SysApplication.getInstance(), R.color.main_color);
        // Weighted brightness with weights 299/587/114. Red (255,0,0) gives 76, below 205, so
        // white; yellow (255,255,0) gives 225, so black.
        int grayForegroundColor = (Color.red(primaryColor) * 299 + Color.green(primaryColor) * 587 + Color.blue(primaryColor) * 114) / 1000;
        int colorID = grayForegroundColor < 205 ? android.R.color.white : android.R.color.black;
        contrastColor = ContextCompat.getColor(SysApplication.getInstance(), colorID);
    }

    public static int getContrastColor() {
        return contrastColor;
    }

    public static void tintFabIcon(FloatingActionButton fab) {
        if (fab == null)
            return;

        Drawable icon = fab.getDrawable();
        if (icon == null)
            return;

        // SRC_ATOP recolours the icon's opaque pixels and keeps its shape.
        icon.setColorFilter(contrastColor, PorterDuff.Mode.SRC_ATOP);
    }

    public static void tintMenuIcon(MenuItem menuItem) {
        if (menuItem == null)
            return;
        Drawable icon = menuItem.getIcon();
        if (icon == null)
            return;

        icon.setColorFilter(ContextCompat.getColor(SysApplication.getInstance(), R.color.secondary_color), PorterDuff.Mode.SRC_ATOP);
    }

    public static void tintBackground(ImageView imageView) {
        if (imageView == null)
            return;
        imageView.getBackground().setColorFilter(ContextCompat.getColor(SysApplication.getInstance(), R.color.main_color), PorterDuff.Mode.SRC_ATOP);
    }

    public static String wrapWithPrimaryColor(String text) {
        if (TextUtils.isEmpty(text)){
            return "";
        }
        StringBuilder wrappedText = new StringBuilder();
        // toHexString of an opaque colour has eight digits, and dropping the first two removes
        // alpha: 0xFF3366CC gives "<font color='#3366cc'>text</font>".
        wrappedText.append("<font color='#").append(Integer.toHexString(ContextCompat.getColor(SysApplication.getInstance(), R.color.phone_login_primary_color)).substring(2)).append("'>")
                .append(text).append("</font>");
        return wrappedText.toString();
    }
}
