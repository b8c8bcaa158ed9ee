/*
 * Fixed server settings for the staging environment, chosen by EnvManager for the saved debug name
 * Staging. It is the only configuration with the artists-s channel and prefix f, and it has its
 * own web and API hosts.
 */
package mobi.quarador.music.standard.server;

public final class StageServer implements ServerConfig {

    @Override
    public String getEnvName() {
        return "stageenv";
    }

    @Override
    public String getWebUrl() {
        return "https://f.musicstream.example";
    }

    @Override
    public String getApiUrl() {
        return "https://api-s.musicstream.example";
    }

    @Override
    public String getShortCode() {
        return "S";
    }

    @Override
    public String getPrefix() {
        return "f";
    }

    @Override
    public String getRegion() {
        return "asia_pacific_taiwan";
    }

    @Override
    public String getArtistsChannel() {
        return "artists-s";
    }

    public String toString() {
        return "ServerStage";
    }
}
