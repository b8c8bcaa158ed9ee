package mobi.quarador.music.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;

import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.playlist.PlaylistAdapter;

/**
 * The playlist drawer's shared state: the list view and its adapter, and the dynamic content
 * switch, which is off while server content is being applied and is kept in the preferences.
 */
public final class DynamicConfigSwitch {
    private static final String KEY_ENABLED = "PREF_DYNAMIC_CONFIG_ENABLED";

    public static DynamicConfigSwitch instance;

    public boolean enabled = true;
    public ExpandableListView recyclerView;
    public PlaylistAdapter adapter;
    private SharedPreferences prefs;

    private DynamicConfigSwitch() {
    }

    public static DynamicConfigSwitch getInstance() {
        if (instance == null) {
            instance = new DynamicConfigSwitch();
        }
        return instance;
    }

    /**
     * Also publishes the remote config (asset defaults merged with the stored forum config) to
     * RemoteConfigHolder, which the rest of the start-up reads.
     */
    public void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        enabled = prefs.getBoolean(KEY_ENABLED, true);
        ForumConfigManager.INSTANCE.syncConfigs();
    }

    /**
     * Stores the switch; called once a content sync has finished.
     */
    public static void saveConfig() {
        DynamicConfigSwitch s = getInstance();
        if (s.prefs != null) {
            s.prefs.edit().putBoolean(KEY_ENABLED, s.enabled).apply();
        }
    }
}
