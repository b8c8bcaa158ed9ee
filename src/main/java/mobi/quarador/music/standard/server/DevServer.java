/*
 * Fixed server settings for the testenv environment. EnvManager uses it for Development and for
 * any saved debug name it does not recognise. Its web host and short code differ from DemoServer,
 * while the API host is shared.
 */
package mobi.quarador.music.standard.server;

public final class DevServer implements ServerConfig {
    @Override
    public String getEnvName() {
        return "testenv";
    }

    @Override
    public String getWebUrl() {
        return "https://p.musicstream.example";
    }

    @Override
    public String getApiUrl() {
        return "https://api-d.musicstream.example";
    }

    @Override
    public String getShortCode() {
        return "D";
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
        return "ServerDev";
    }
}
