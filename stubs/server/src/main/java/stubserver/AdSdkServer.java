// Stand-in for the ad SDK's servers (not available here): the serving config, geo info, placement
// hierarchy, skin asset zip, ad source (a house ad list and a mediation unit) with its provider
// script (stubs/server/adsource.js), the provider's ad list of the seeded campaigns, VAST for the
// video campaign, tag settings, the DMP, ad preview, and the tracking and event endpoints, which
// keep what they receive. Part of the local server; the seed is the "adSdk" section of seed.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import stubserver.LocalServer.Req;
import stubserver.LocalServer.Res;

import static stubserver.Rest.obj;

final class AdSdkServer {
    private final JsonObject seed;
    private final byte[] assetZip;
    private final String script;
    /** What the SDK reported: "METHOD path?query" of each tracking ping, event and DMP call, and their bodies. */
    final List<String> received = new CopyOnWriteArrayList<>();

    AdSdkServer(LocalServer s) throws IOException {
        seed = s.seed.getAsJsonObject("adSdk");
        script = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.seed", "stubs/server/seed.json"))
                .resolveSibling("adsource.js")), StandardCharsets.UTF_8);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("skins").entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                String[] skin = e.getValue().getAsString().split(" ", 2); // its colour, then the word it shows, if any
                Color color = Color.decode(skin[0]);
                zos.write(skin.length > 1 ? withWord(color, skin[1]) : LocalServer.png(color));
                zos.closeEntry();
            }
        }
        assetZip = bos.toByteArray();

        // The serving config: SdkConfig.cdnUrl (and adConfigUrl) with the app's key in crystalId.
        LocalServer.Handler config = r -> known(r.q("crystalId")) ? seed.get("servingConfig")
                : Res.err(404, 404, "unknown crystalId");
        s.on("GET", "/sdk/cdn/", config);
        s.on("GET", "/sdk/adcfg", config);
        // The seeded area whose box holds the request's lat/long; without them (or outside every
        // box) the area that has no box.
        s.on("GET", "/sdk/geoinfo", r -> {
            JsonObject found = null;
            for (JsonElement e : seed.getAsJsonArray("geoAreas")) {
                JsonObject area = e.getAsJsonObject();
                if (area.has("lat") ? r.q("lat") != null && r.q("long") != null && within(area.getAsJsonArray("lat"), r.q("lat"))
                        && within(area.getAsJsonArray("long"), r.q("long")) : found == null) found = area;
            }
            return obj("region", found.get("region"), "area", found.get("area"), "geo_group_id", found.get("geo_group_id"),
                    "geo_id", found.get("geo_id"));
        });
        s.on("GET", "/sdk/placements", r -> seed.get("placementHierarchy"));
        s.on("GET", "/sdk/assets\\.zip", r -> Res.bytes("application/zip", assetZip));
        s.on("GET", "/sdk/adsource/{crystalId}/{device}", r -> {
            if (!known(r.var("crystalId"))) return Res.err(404, 404, "unknown crystalId");
            return obj("providers", seed.get("providers"), "units", seed.get("units"), "inventories", new JsonArray(),
                    "app", obj("crystal_id", r.var("crystalId")), "updated_time", 1);
        });
        s.on("GET", "/sdk/scripts/{providerId}", r -> obj("script", script));
        s.on("GET", "/sdk/adlist/{providerId}", r -> {
            JsonArray items = new JsonArray();
            for (JsonElement c : seed.getAsJsonArray("campaigns")) {
                JsonObject ad = c.getAsJsonObject().deepCopy();
                ad.addProperty("unit_id", Integer.parseInt(r.var("providerId")));
                // each creative with the size of the file served at its URL
                for (Map.Entry<String, JsonElement> a : ad.getAsJsonObject("assets").entrySet()) {
                    JsonObject asset = a.getValue().getAsJsonObject();
                    byte[] file = asset.has("url") ? s.files.get(asset.get("url").getAsString().replace(s.base + "/files/", "")) : null;
                    if (file != null) asset.addProperty("size", file.length);
                }
                items.add(ad);
            }
            return obj("ad_list_ref", "house-" + r.var("providerId"), "count", items.size(), "items", items);
        });
        s.on("GET", "/sdk/vast/{id}", r -> {
            JsonObject ad = campaign(r.id("id"));
            if (ad == null || !ad.has("vast")) return Res.err(404, 404, "no such ad");
            JsonObject v = ad.getAsJsonObject("vast");
            String track = s.base + "/sdk/track/";
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\"><Ad id=\"" + r.var("id") + "\"><InLine>"
                    + "<AdSystem>local</AdSystem><AdTitle>" + v.get("title").getAsString() + "</AdTitle>"
                    + "<Impression><![CDATA[" + track + "impression?ad=" + r.var("id") + "]]></Impression>"
                    + "<Creatives><Creative><Linear><Duration>" + v.get("duration").getAsString() + "</Duration><TrackingEvents>"
                    + "<Tracking event=\"start\"><![CDATA[" + track + "start?ad=" + r.var("id") + "]]></Tracking>"
                    + "<Tracking event=\"complete\"><![CDATA[" + track + "complete?ad=" + r.var("id") + "]]></Tracking>"
                    + "</TrackingEvents><VideoClicks><ClickThrough><![CDATA[" + v.get("click").getAsString() + "]]></ClickThrough></VideoClicks>"
                    + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"64\" height=\"64\"><![CDATA["
                    + v.get("media").getAsString() + "]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
            Res res = Res.text(200, xml);
            res.type = "application/xml";
            return res;
        });
        s.on("GET", "/sdk/preview", r -> {
            JsonObject ad = campaign(Long.parseLong(r.q("adid")));
            return ad == null ? Res.err(404, 404, "no such ad") : ad;
        });
        // The audience tags the seeded campaigns build.
        s.on("GET", "/sdk/tags", r -> {
            JsonArray tags = new JsonArray();
            for (JsonElement c : seed.getAsJsonArray("campaigns")) {
                JsonElement tag = c.getAsJsonObject().get("audience_tag");
                if (tag != null && !tags.contains(tag)) tags.add(tag);
            }
            return obj("tags", tags);
        });
        // The device's audience: the tag of each campaign whose click ping named this device.
        s.on("POST", "/sdk/dmp", r -> {
            record(r);
            String device = LocalServer.GSON.fromJson(new String(r.body, StandardCharsets.UTF_8), JsonObject.class).get("device_id").getAsString();
            JsonArray tags = new JsonArray();
            for (String call : received) {
                Matcher click = CLICK.matcher(call);
                if (!click.matches() || !click.group(2).equals(device)) continue;
                JsonObject ad = campaign(Long.parseLong(click.group(1)));
                JsonElement tag = ad != null ? ad.get("audience_tag") : null;
                if (tag != null && !tags.contains(tag)) tags.add(tag);
            }
            return obj("tags", tags);
        });
        s.on("POST", "/sdk/events", r -> {
            record(r);
            return obj("result", "ok");
        });
        s.on("GET", "/sdk/track/{event}", r -> {
            record(r);
            return Res.text(200, "");
        });
        s.on("POST", "/sdk/track/{event}", r -> {
            record(r);
            return Res.text(200, "");
        });
    }

    /** A click ping that names the device: GET /sdk/track/click?ad={id}&device={device id}. */
    private static final Pattern CLICK = Pattern.compile("GET /sdk/track/click\\?ad=(\\d+)&device=([^& ]+)");

    private static boolean within(JsonArray range, String value) {
        double v = Double.parseDouble(value);
        return v >= range.get(0).getAsDouble() && v <= range.get(1).getAsDouble();
    }

    private boolean known(String crystalId) {
        return seed.get("crystalId").getAsString().equals(crystalId);
    }

    private JsonObject campaign(long id) {
        for (JsonElement c : seed.getAsJsonArray("campaigns")) {
            if (c.getAsJsonObject().get("id").getAsLong() == id) return c.getAsJsonObject();
        }
        return null;
    }

    private void record(Req r) {
        StringBuilder q = new StringBuilder();
        r.query.forEach((k, v) -> q.append(q.length() == 0 ? "?" : "&").append(k).append('=').append(v));
        received.add(r.method + " " + r.path + q + (r.body.length > 0 ? " " + new String(r.body, StandardCharsets.UTF_8) : ""));
    }

    /** A skin that shows a word: the colour, with the word centred on it in black or white, whichever reads on it. */
    private static byte[] withWord(Color c, String word) throws IOException {
        BufferedImage img = new BufferedImage(16 + 12 * word.length(), 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(c.getRed() * 3 + c.getGreen() * 6 + c.getBlue() > 1280 ? Color.BLACK : Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.drawString(word, (img.getWidth() - g.getFontMetrics().stringWidth(word)) / 2, 23);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }
}
