package stubserver;

import com.google.gson.JsonElement;

/** Reads the local server's in-memory state where the app has no call that reads it back. */
public final class ServerState {
    private ServerState() {
    }

    /** When the user's app last reported coming to the foreground, or null. */
    public static String lastForegroundAt(LocalServer server, long userId) {
        JsonElement at = server.users.get(userId).get("lastForegroundAt");
        return at == null ? null : at.getAsString();
    }

    /** What the ad SDK's tracking, event and DMP endpoints received, one "METHOD path?query body" a call. */
    public static java.util.List<String> adSdkReceived(LocalServer server) {
        return server.adSdk.received;
    }

    /** The push tokens (regId) of the devices registered so far. */
    public static java.util.List<String> deviceRegIds(LocalServer server) {
        java.util.List<String> regIds = new java.util.ArrayList<>();
        server.rest.devices.values().forEach(d -> regIds.add(d.has("regId") ? d.get("regId").getAsString() : null));
        return regIds;
    }

    /** Announces a newest app version in the forum config's check_version, as the backend's operators do. */
    public static void announceNewestVersion(LocalServer server, String version) {
        server.seed.getAsJsonObject("forum").getAsJsonObject("legacyCloudConfig").getAsJsonObject("check_version")
                .getAsJsonObject("android").addProperty("newest", version);
    }

    /** Serves text under /files/name, as the content host serves what is put there. */
    public static void putFile(LocalServer server, String name, String text) {
        server.files.put(name, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
