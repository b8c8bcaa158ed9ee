package mobi.quarador.music.standard.server;

/**
 * One server environment: its hosts and the names that go with it. EnvManager holds the selected one.
 */
public interface ServerConfig {
    String getEnvName();

    String getWebUrl();

    String getApiUrl();

    String getShortCode();

    String getPrefix();

    String getRegion();

    String getArtistsChannel();
}
