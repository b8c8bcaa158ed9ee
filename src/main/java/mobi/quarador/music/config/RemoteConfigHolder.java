package mobi.quarador.music.config;

public final class RemoteConfigHolder {
    /**
     * Null until something assigns it, so readers must null-check before use.
     */
    public static RemoteConfig config = null;
}
