package mobi.quarador.music.standard.application;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part under Robolectric (robolectric.properties): Robolectric's own TabHost shadow keeps
 * the tabs and their specs in lists of its own, so their labels are drawn over each other on the
 * tab host and a tap on one switches nothing. These shadows implement nothing, so TabHost and its
 * TabSpec run as on a device.
 */
@Implements(TabHost.class)
public class ShadowPlainTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class ShadowPlainTabSpec {
    }
}
