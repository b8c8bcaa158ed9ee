package mobi.quarador.music;

import stubserver.LocalServer;

/** One local server for all tests, in-process on a free port; the app reaches it through stub.server. */
public final class TestServer {
    public static final LocalServer SERVER;

    static {
        try {
            SERVER = LocalServer.start(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("stub.server", "http://127.0.0.1:" + SERVER.port());
    }

    private TestServer() {
    }
}
