/*
 * Fixed server settings for the bugfix environment, chosen by EnvManager when the saved debug
 * environment is Bugfix. It shares the Taiwan region and the artists-d channel with the demo and
 * dev configurations, but has its own web and API hosts.
 */
package mobi.quarador.music.standard.server;

public final class BugfixServer implements ServerConfig {
    /**
     * DEFAULT holds a Companion built through the byte constructor, which ignores its argument.
     */
    public static final Companion DEFAULT = new Companion((byte) 0);

    @Override
    public String getEnvName() {
        return "bugfixenv";
    }

    @Override
    public String getWebUrl() {
        return "https://b.musicstream.example";
    }

    @Override
    public String getApiUrl() {
        return "https://api-b.musicstream.example";
    }

    @Override
    public String getShortCode() {
        return "B";
    }

    @Override
    public String getPrefix() {
        return "b";
    }

    @Override
    public String getRegion() {
        return "asia_pacific_taiwan";
    }

    @Override
    public String getArtistsChannel() {
        return "artists-d";
    }

    public static final class Companion {

        private Companion() { }

        public Companion(byte marker) {
            this();
        }
    }

    public String toString() {
        return "ServerBugfix";
    }
}
