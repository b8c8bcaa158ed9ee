// Stand-in for the app's backend (not available here): the legacy EMS endpoints of the web host
// (post, comment and reply upload and delete, boost, heart_add, fanboardq, feed/video), the fan
// board file and the 3DES text the app's crypto/DesCipher reads and writes (DESede/CBC/PKCS5Padding,
// same key and IV, Base64 with a space after every 60 characters). Part of the local server.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import stubserver.LocalServer.Req;
import stubserver.LocalServer.Res;

import static stubserver.Rest.bool;
import static stubserver.Rest.obj;
import static stubserver.Rest.uid;

final class Ems {
    private final LocalServer s;
    private final Rest rest;

    Ems(LocalServer s, Rest rest) {
        this.s = s;
        this.rest = rest;
        ems("dmo_ntz_s_like", this::boost);
        ems("dmo_ntz_c_add", this::addComment);
        ems("dmo_ntz_c_delete", this::deleteComment);
        ems("dmo_ntz_r_add", this::addReply);
        ems("dmo_ntz_r_delete", this::deleteReply);
        ems("dmo_ntz_upload", this::upload);
        ems("dmo_ntz_delete", this::deletePost);
        ems("heart_add", this::heartAdd);
        ems("fanboardq", (u, p) -> obj("userBoard", obj("rank", rank(u))));
        s.on("POST", "/feed/video", this::video);
        // the fan board list, at the URL R.string.fanboard_download_url names; the asking fan is
        // left out, as the app appends its own row (fanboardq) after this list
        s.on("GET", "/fanboard/{env}/{appName}\\.json", r -> {
            JsonArray board = new JsonArray();
            List<JsonObject> fans = board();
            JsonObject me = s.caller(r);
            for (int i = 0; i < fans.size(); i++) {
                if (fans.get(i) != me) board.add(obj("nick_name", fans.get(i).get("displayName"), "rank", i + 1, "user_icon", fans.get(i).get("portraitUrl")));
            }
            return obj("fanboard", board);
        });
    }

    interface EmsHandler {
        JsonObject handle(JsonObject user, Map<String, String> params) throws Exception;
    }

    /** An EMS call: keys and values of the query are 3DES text, and so is the JSON reply. */
    private void ems(String name, EmsHandler h) {
        s.on("POST", "/EMS/" + name, r -> {
            Map<String, String> params = new HashMap<>();
            for (Map.Entry<String, String> e : r.query.entrySet()) {
                params.put(decrypt(e.getKey()), decrypt(e.getValue()));
            }
            JsonObject u = user(r, params.get("account"));
            if (u == null) return Res.text(200, "fail");
            return Res.text(200, encrypt(h.handle(u, params).toString()));
        });
    }

    /**
     * The caller: the account the EMS call names when it is a device, its last signed-in user (the app's EMS
     * client keeps the ticket it was built with, so the account is the surer name); else the bearer token's
     * user; else the account as an account name or user id.
     */
    private JsonObject user(Req r, String account) {
        JsonObject u = s.caller(r);
        if (account == null || account.isEmpty()) return u;
        JsonObject onDevice = null;
        for (JsonObject x : s.users.values()) {
            if (account.equals(Rest.str(x, "deviceUuid")) && x.has("signedInAt")
                    && (onDevice == null || x.get("signedInAt").getAsLong() > onDevice.get("signedInAt").getAsLong())) onDevice = x;
        }
        if (onDevice != null) return onDevice;
        if (u != null) return u;
        for (JsonObject x : s.users.values()) {
            if (account.equals(Rest.str(x, "account")) || account.equals(x.get("userId").getAsString())) return x;
        }
        u = s.newUser("Fan " + account.substring(Math.max(0, account.length() - 4)));
        u.addProperty("account", account);
        return u;
    }

    private JsonObject boost(JsonObject u, Map<String, String> p) {
        long postId = Long.parseLong(p.get("notzz_id"));
        int want = Math.max(1, Integer.parseInt(p.getOrDefault("like_count", "1")));
        long credit = u.get("credit").getAsLong(), cost = Rest.STAR_CREDITS * want;
        JsonObject post = rest.posts.get(postId);
        if (post == null || post.has("deleted")) {
            return obj("response", false, "error_code", 14, "error_msg", "post not found", "remainingStar", credit);
        }
        if (bool(u, "locked")) {
            return obj("response", false, "error_code", 30, "error_msg", "User Blocked", "remainingStar", credit);
        }
        if (credit < cost) {
            return obj("response", false, "error_code", 32, "error_msg", "not enough credit", "remainingStar", credit,
                    "lackStar", cost - credit, "requiredStar", cost, "decutStar", 0);
        }
        u.addProperty("credit", credit - cost);
        rest.profileChanged(u);
        rest.postChanged(postId);
        rest.postStars.computeIfAbsent(postId, k -> new LinkedHashMap<>()).merge(uid(u), want, Integer::sum);
        long to = Long.parseLong(p.getOrDefault("boost_to_id", "0"));
        rest.notify(to > 0 ? to : post.get("authorId").getAsLong(), u, "BOOST", "${USER} boosted with " + want + " stars", "feed/" + postId);
        return obj("response", true, "error_code", 0, "error_msg", "", "remainingStar", credit - cost, "lackStar", 0,
                "requiredStar", cost, "decutStar", cost);
    }

    private JsonObject addComment(JsonObject u, Map<String, String> p) {
        long postId = Long.parseLong(p.get("notzzid"));
        JsonObject post = rest.posts.get(postId);
        if (post == null || post.has("deleted")) return obj("response", false, "error_msg", "post not found");
        if (bool(u, "locked")) return obj("response", false, "error_msg", "User Blocked");
        long id = s.nextId();
        rest.comments.put(id, obj("postId", postId, "commentId", id, "authorId", uid(u),
                "context", Rest.messageContext(p.get("articon"), p.get("msg"), p.get("message")), "createdAt", LocalServer.now()));
        rest.notify(post.get("authorId").getAsLong(), u, "ACTIVITY", "commented on your post", "feed/" + postId);
        rest.postChanged(postId);
        return obj("response", true, "id", id, "comment_channel", "comment-" + s.forumId + "-" + id, "error_msg", "");
    }

    private JsonObject addReply(JsonObject u, Map<String, String> p) {
        long commentId = Long.parseLong(p.get("comment_id"));
        JsonObject c = rest.comments.get(commentId);
        if (c == null || c.has("deleted")) return obj("response", false, "error_msg", "comment not found");
        if (bool(u, "locked")) return obj("response", false, "error_msg", "User Blocked");
        long id = s.nextId();
        rest.replies.put(id, obj("postId", c.get("postId"), "commentId", commentId, "replyId", id, "authorId", uid(u),
                "context", Rest.messageContext(p.get("articon"), p.get("msg"), p.get("message")), "createdAt", LocalServer.now()));
        rest.notify(c.get("authorId").getAsLong(), u, "ACTIVITY", "replied to your comment", "feed/" + c.get("postId").getAsLong());
        rest.postChanged(c.get("postId").getAsLong());
        return obj("response", true, "id", id, "error_msg", "");
    }

    private JsonObject deleteComment(JsonObject u, Map<String, String> p) {
        return remove(u, rest.comments.get(Long.parseLong(p.get("commentId"))), p);
    }

    private JsonObject deleteReply(JsonObject u, Map<String, String> p) {
        return remove(u, rest.replies.get(Long.parseLong(p.get("reply_id"))), p);
    }

    /** Deletes the caller's own comment or reply (or one on the caller's post); "blockUser" also blocks its author. */
    private JsonObject remove(JsonObject u, JsonObject item, Map<String, String> p) {
        if (item == null || item.has("deleted")) return obj("response", false, "error_msg", "not found");
        long author = item.get("authorId").getAsLong();
        JsonObject post = rest.posts.get(item.get("postId").getAsLong());
        if ("true".equals(p.get("blockUser"))) {
            rest.blocked.computeIfAbsent(uid(u), k -> new HashSet<>()).add(author);
            item.addProperty("reportedAs", p.get("blockReason"));
        }
        if (author == uid(u) || bool(u, "artist") || post != null && post.get("authorId").getAsLong() == uid(u)) {
            item.addProperty("deleted", true);
        } else if (!"true".equals(p.get("blockUser"))) {
            return obj("response", false, "error_msg", "not yours");
        }
        return obj("response", true, "error_msg", "");
    }

    private JsonObject upload(JsonObject u, Map<String, String> p) {
        String photo = p.getOrDefault("photolink", "");
        String articon = p.get("articon");
        if (photo.isEmpty() && (articon == null || articon.isEmpty())) return obj("response", false, "error_msg", "nothing to post");
        long id = s.nextId();
        JsonObject post = obj("postId", id, "authorId", uid(u), "postType", "IMAGE", "createdAt", LocalServer.now(),
                "subscriberOnly", "1".equals(p.get("feed_permission")),
                "context", Rest.messageContext(articon, p.get("msg"), p.get("comment")));
        if (!photo.isEmpty()) post.addProperty("photo", photo);
        if (p.get("deep_link") != null) post.addProperty("deepLink", p.get("deep_link"));
        rest.posts.put(id, post);
        return obj("response", true, "id", id);
    }

    private JsonObject deletePost(JsonObject u, Map<String, String> p) {
        JsonObject post = rest.posts.get(Long.parseLong(p.get("notzzid")));
        if (post == null || post.has("deleted")) return obj("response", false, "error_msg", "post not found");
        if (post.get("authorId").getAsLong() != uid(u) && !bool(u, "artist")) return obj("response", false, "error_msg", "not yours");
        post.addProperty("deleted", true);
        return obj("response", true);
    }

    /**
     * One heart per uploaded event (base64 of gzipped JSON [{e, st, et, n}]). A heart is a credit:
     * the user's one balance grows and comes back as current_heart; "hearts" counts those earned,
     * which the fan board ranks.
     */
    private JsonObject heartAdd(JsonObject u, Map<String, String> p) throws Exception {
        byte[] gz = Base64.getDecoder().decode(p.get("event").replaceAll("\\s", ""));
        String json = new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8);
        int events = JsonParser.parseString(json).getAsJsonArray().size();
        u.addProperty("hearts", u.get("hearts").getAsInt() + events);
        u.addProperty("credit", u.get("credit").getAsLong() + events);
        rest.profileChanged(u);
        return obj("current_heart", u.get("credit").getAsLong(), "error_msg", "", "error_code", -1);
    }

    private List<JsonObject> board() {
        return s.users.values().stream().filter(x -> !bool(x, "artist"))
                .sorted(Comparator.comparing((JsonObject x) -> -x.get("hearts").getAsInt())).collect(Collectors.toList());
    }

    private int rank(JsonObject u) {
        return board().indexOf(u) + 1;
    }

    /** A video post: the form fields and the account header are 3DES text. */
    private Object video(Req r) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (Map.Entry<String, String> e : LocalServer.parseForm(new String(r.body, StandardCharsets.UTF_8)).entrySet()) {
            form.put(e.getKey(), decrypt(e.getValue()));
        }
        String account = r.header("account") == null ? null : decrypt(URLDecoder.decode(r.header("account"), StandardCharsets.UTF_8));
        JsonObject u = user(r, account);
        if (u == null || form.get("res") == null) return Res.text(200, encrypt(obj("error_code", 1, "error_msg", "bad request").toString()));
        JsonObject meta = JsonParser.parseString(form.get("res")).getAsJsonObject().getAsJsonObject("metadata");
        String link = meta.get("res_link").getAsString();
        long id = s.nextId();
        JsonObject post = obj("postId", id, "authorId", uid(u), "postType", "VIDEO", "createdAt", LocalServer.now(),
                "video", link.contains("?") ? link.substring(0, link.indexOf('?')) : link,
                "photo", s.base + "/files/img/video.png", // as a fan's video: no video frame can be read here
                "subscriberOnly", "1".equals(form.get("feed_permission")),
                "context", Rest.messageContext(null, form.get("article"), form.get("article")));
        if (form.get("deep_link") != null) post.addProperty("deepLink", form.get("deep_link"));
        rest.posts.put(id, post);
        return Res.text(200, encrypt(obj("error_code", -1, "id", id).toString()));
    }

    // ---- 3DES as crypto/DesCipher and Base64Codec do it ----

    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec("REPLACE_WITH_24_BYTE_KEY".getBytes())),
                new IvParameterSpec("UMEcIsum".getBytes()));
        return c;
    }

    static String encrypt(String text) throws Exception {
        String b64 = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        // Base64Codec puts a space after every 15 full groups of 4 characters, trailing one included
        int full = b64.endsWith("=") ? b64.length() - 4 : b64.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b64.length(); i += 4) {
            sb.append(b64, i, i + 4);
            if (i + 4 <= full && (i / 4 + 1) % 15 == 0) sb.append(' ');
        }
        return sb.toString();
    }

    static String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text.replaceAll("\\s", ""))), StandardCharsets.UTF_8);
    }
}
