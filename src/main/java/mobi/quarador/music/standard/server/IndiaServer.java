/*
 * Fixed server settings for India, used for release_india_env and for the saved debug name India.
 * Its env name proenv matches ProductionServer, so env-name based queries such as the fan board
 * list send the same value for both.
 */
package mobi.quarador.music.standard.server;

public final class IndiaServer implements ServerConfig {
    @Override
    public String getEnvName() {
        return "proenv";
    }

    @Override
    public String getWebUrl() {
        return "https://india.musicstream.example";
    }

    @Override
    public String getApiUrl() {
        return "https://indiaapi.musicstream.example";
    }

    @Override
    public String getShortCode() {
        return "IA";
    }

    @Override
    public String getPrefix() {
        return "india";
    }

    @Override
    public String getRegion() {
        return "asia_pacific_india";
    }

    @Override
    public String getArtistsChannel() {
        return "artists";
    }

    public String toString() {
        return "ServerIndia";
    }
}
