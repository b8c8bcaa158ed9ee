/*
 * Reads an emoji switch and a widget link; the integer flag is exposed both as its raw value and
 * as a boolean.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class EmojiConfig {

    @Expose
    @SerializedName("is_open")
    private int openFlag;

    public final boolean isOpen() {
        // Only exactly 1 counts as open, so 0, 2 and -1 all give false.
        return openFlag == 1;
    }

    public final int getOpenFlag() {
        return openFlag;
    }

    @Expose
    @SerializedName("widget_link")
    public String widgetLink;

    public final String getWidgetLink() {
        return widgetLink;
    }
}
