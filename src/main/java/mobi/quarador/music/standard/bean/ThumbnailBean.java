package mobi.quarador.music.standard.bean;

import android.graphics.drawable.Drawable;

/**
 * Display fields for a thumbnail row: icon, label, title and subtitle; for a share target also the
 * package and activity that receive the share.
 */
public final class ThumbnailBean {

    public Drawable icon;
    public String label;
    public String title;
    public String subtitle;
    public String packageName;
    public String activityName;
}
