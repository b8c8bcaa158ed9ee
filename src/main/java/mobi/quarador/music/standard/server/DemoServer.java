/*
 * Fixed server settings for the demo environment, chosen by EnvManager for the saved name Demo. It
 * uses the same API host, prefix p, region and channel as DevServer, and differs in env name, web
 * host and short code M.
 */
package mobi.quarador.music.standard.server;

public final class DemoServer implements ServerConfig {
    @Override
    public String getEnvName() {
        return "demoenv";
    }

    @Override
    public String getWebUrl() {
        return "https://demo.musicstream.example";
    }

    @Override
    public String getApiUrl() {
        return "https://api-d.musicstream.example";
    }

    @Override
    public String getShortCode() {
        return "M";
    }

    @Override
    public String getPrefix() {
        return "p";
    }

    @Override
    public String getRegion() {
        return "asia_pacific_taiwan";
    }

    @Override
    public String getArtistsChannel() {
        return "artists-d";
    }

    public String toString() {
        return "ServerDemo";
    }
}
