// Stand-in for the app's backend (not available here): the REST services under the API host, at
// the paths of the app's Retrofit interfaces (io.swagger.client.*.api), with the JSON names of its
// models. Part of the local server (LocalServer); state in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.LocalServer.Req;
import stubserver.LocalServer.Res;

final class Rest {
    /** A star costs ten credits, as the app's boost screens count. */
    static final int STAR_CREDITS = 10;

    private final LocalServer s;
    private final SecureRandom random = new SecureRandom();

    // artist feed: posts, comments, replies; stars given per post (postId -> userId -> stars)
    final Map<Long, JsonObject> posts = new LinkedHashMap<>();
    final Map<Long, JsonObject> comments = new LinkedHashMap<>();
    final Map<Long, JsonObject> replies = new LinkedHashMap<>();
    final Map<Long, Map<Long, Integer>> postStars = new HashMap<>();
    // fan feed
    final Map<Long, JsonObject> fanPosts = new LinkedHashMap<>();
    final Map<Long, JsonObject> fanComments = new LinkedHashMap<>();
    final Map<Long, JsonObject> fanReplies = new LinkedHashMap<>();
    final Map<Long, Map<Long, Integer>> fanStars = new HashMap<>();
    // per user: hidden fan posts, blocked authors, preferences, trial quota used
    private final Map<Long, Set<Long>> hidden = new HashMap<>();
    final Map<Long, Set<Long>> blocked = new HashMap<>();
    private final Map<Long, JsonObject> prefs = new HashMap<>();
    private final Map<Long, Integer> quotaUsed = new HashMap<>();
    final List<JsonObject> inbox = new ArrayList<>();
    private final Map<Long, JsonObject> bills = new LinkedHashMap<>();
    final Map<Long, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, Integer> pinFailures = new HashMap<>();
    // the text messages sent, oldest first, which the SMS Retriever stand-in reads
    private final JsonArray smsOutbox = new JsonArray();
    // the real-time notices published on the app's channels, oldest first, which the PubNub stand-in reads
    private final JsonArray published = new JsonArray();

    Rest(LocalServer s) {
        this.s = s;
        load("feedPosts", "postId", posts);
        load("feedComments", "commentId", comments);
        load("feedReplies", "replyId", replies);
        load("fanPosts", "postId", fanPosts);
        load("fanComments", "commentId", fanComments);
        load("fanReplies", "replyId", fanReplies);
        load("bills", "billId", bills);
        bills.values().forEach(x -> x.add("product", product(str(x, "productId"))));
        for (JsonElement e : s.seed.getAsJsonArray("stars")) {
            JsonObject o = e.getAsJsonObject();
            long postId = o.get("postId").getAsLong();
            (posts.containsKey(postId) ? postStars : fanStars).computeIfAbsent(postId, k -> new LinkedHashMap<>())
                    .merge(o.get("userId").getAsLong(), o.get("stars").getAsInt(), Integer::sum);
        }
        for (JsonElement e : s.seed.getAsJsonArray("inbox")) {
            inbox.add(e.getAsJsonObject());
        }
        // a seeded user has used the app: his preferences hold what it stored, the finished tutorial's count among them
        s.users.forEach((id, u) -> { if (u.has("preferences")) prefs.put(id, u.getAsJsonObject("preferences")); });
        routes();
    }

    private void load(String key, String idName, Map<Long, JsonObject> into) {
        for (JsonElement e : s.seed.getAsJsonArray(key)) {
            into.put(e.getAsJsonObject().get(idName).getAsLong(), e.getAsJsonObject());
        }
    }

    private void routes() {
        String f = "/forum/v1/forums", m = "/membership/v1", fd = "/feed/v1/forums/{forumId}",
                ff = "/fanfeed/v1/forums/{forumId}", b = "/billing/v1/forums/{forumId}";

        // forum
        s.on("GET", f, r -> {
            // the one forum here, when it matches the filters given; the list's entries are plain
            // (the official app takes its apiBaseUrl as it is), the config's are encrypted
            JsonObject forum = s.seed.getAsJsonObject("forum");
            for (String k : new String[]{"forumId", "forumName", "packageName"}) {
                if (r.q(k) != null && !r.q(k).isEmpty() && !r.q(k).equals(str(forum, k))) return data(new JsonArray());
            }
            return data(jarr(List.of(forum)));
        });
        // the official app's artist chooser: a link to each forum, to the page's own address with
        // forumId added, which OfficialChoiceArtistActivity takes as the choice
        s.on("GET", "/officialapp", r -> {
            JsonObject forum = s.seed.getAsJsonObject("forum");
            StringBuilder self = new StringBuilder(r.path).append('?');
            r.query.forEach((k, v) -> self.append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append('&'));
            return Res.bytes("text/html; charset=utf-8", ("<html><body><h1>Choose your artist</h1><ul><li><a href=\"" + self
                    + "forumId=" + str(forum, "forumId") + "\">" + str(forum, "artistName") + "</a></li></ul></body></html>").getBytes(StandardCharsets.UTF_8));
        });
        s.on("GET", f + "/{forumId}/config", r -> data(forumConfig(null)));
        s.on("POST", f + "/{forumId}/config/filters", r -> {
            List<String> filters = new ArrayList<>();
            r.json().getAsJsonArray("configFilters").forEach(e -> filters.add(e.getAsString()));
            return data(forumConfig(filters));
        });

        // membership
        s.on("POST", m + "/auth/phonepincodes", r -> sendPin(r, "SMS"));
        s.on("POST", m + "/auth/pincodephonecalls", r -> sendPin(r, "voice call"));
        s.on("GET", "/outbox/sms", r -> smsOutbox.deepCopy());
        // Spotify's track catalogue (as its Web API answers GET /v1/tracks/{id}), read by the Spotify player stand-in
        s.on("GET", "/spotify/v1/tracks/{id}", r -> {
            // No Authorization header is read here, so any caller gets the seeded track, unlike
            // Spotify's Web API, which answers 401 to a request that carries no valid bearer
            // token.
            for (JsonElement track : s.seed.getAsJsonArray("spotifyTracks")) {
                if (str(track.getAsJsonObject(), "id").equals(r.var("id"))) return track.deepCopy();
            }
            return Res.err(404, 404, "non existing id");
        });
        // the notices published on the channels named after a timetoken; without one, none: a subscription starts at the latest
        s.on("GET", "/outbox/pubnub", r -> {
            List<String> channels = csv(r.q("channels"));
            JsonArray out = new JsonArray();
            published.asList().stream().skip(r.q("timetoken") == null ? published.size() : Long.parseLong(r.q("timetoken")))
                    .filter(x -> channels.contains(str(x.getAsJsonObject(), "channel"))).forEach(out::add);
            return obj("timetoken", published.size(), "messages", out);
        });
        s.on("POST", m + "/auth/pincodeverifications", r -> {
            JsonObject q = r.json();
            Res wrong = checkPin(str(q, "phoneNumber"), str(q, "pincode"));
            return wrong != null ? wrong : ok();
        });
        s.on("POST", m + "/auth/tokens", this::createToken);
        s.on("GET", m + "/users/me", r -> withUser(r, u -> data(memberUser(u))));
        s.on("PATCH", m + "/users/me", r -> withUser(r, u -> {
            JsonObject q = r.json();
            for (String k : new String[]{"countryCode", "deviceUuid", "email", "phoneNumber", "portraitUrl", "firstName", "lastName", "displayName"}) {
                if (q.has(k)) u.add(k, q.get(k));
            }
            u.addProperty("freshUser", false);
            u.addProperty("updatedAt", LocalServer.now());
            return data(memberUser(u));
        }));
        s.on("GET", m + "/users/me/preferences", r -> withUser(r, u -> {
            JsonObject p = prefs.computeIfAbsent(uid(u), k -> new JsonObject());
            JsonObject out = new JsonObject();
            p.entrySet().stream().filter(e -> r.q("preferenceKey") == null || r.q("preferenceKey").equals(e.getKey()))
                    .forEach(e -> out.add(e.getKey(), obj("preferenceKey", e.getKey(), "preferenceValue", e.getValue())));
            return codeData(out);
        }));
        s.on("PUT", m + "/users/me/preferences", r -> withUser(r, u -> {
            JsonObject p = prefs.computeIfAbsent(uid(u), k -> new JsonObject());
            JsonObject out = new JsonObject();
            for (JsonElement e : r.jsonArray()) {
                String key = str(e.getAsJsonObject(), "preferenceKey");
                p.add(key, e.getAsJsonObject().get("preferenceValue"));
                out.add(key, e);
            }
            return codeData(out);
        }));
        s.on("GET", m + "/forums/{forumId}/logisticsareas", r -> {
            // the area tree (province, city, district, sub-district with its postal codes) is walked by
            // the given country, province and city, which carry the delivery form's province, city and
            // district; the names one level below are returned, each with its own children
            JsonObject node = s.seed.getAsJsonObject("logisticsAreas");
            for (String level : new String[]{"country", "province", "city"}) {
                if (r.q(level) != null && node.has(r.q(level))) node = node.getAsJsonObject(r.q(level));
            }
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : node.entrySet()) {
                JsonArray children = new JsonArray();
                if (e.getValue().isJsonObject()) e.getValue().getAsJsonObject().keySet().forEach(children::add);
                else e.getValue().getAsJsonArray().forEach(children::add);
                out.add(e.getKey(), children);
            }
            return data(out);
        });

        // feed (the artist's posts)
        s.on("GET", fd + "/posts", r -> {
            JsonObject viewer = s.caller(r);
            List<JsonObject> list = posts.values().stream().filter(p -> !p.has("deleted"))
                    .sorted(Comparator.comparing((JsonObject p) -> !bool(p, "pinned")).thenComparing(p -> -p.get("postId").getAsLong()))
                    .collect(Collectors.toList());
            return page(r.qi("startIndex", 0), r.qi("limit", 20), list, p -> feedPost(p, viewer), true);
        });
        s.on("GET", fd + "/posts/{postId}", r -> {
            JsonObject p = livePost(r.id("postId"));
            return p == null ? Res.err(404, 140001, "post not found") : codeData(feedPost(p, s.caller(r)));
        });
        s.on("GET", fd + "/posts/{postId}/translation", r -> withPost(r, p -> data(translated(p.getAsJsonObject("context")))));
        s.on("GET", fd + "/posts/{postId}/comments", r -> withPost(r, p -> page(r.qi("startIndex", 0), r.qi("limit", 24),
                commentsOf(p.get("postId").getAsLong(), s.caller(r)), this::feedComment, true)));
        // the latest comment of each user who boosted the post, most stars first
        s.on("GET", fd + "/posts/{postId}/starusercomments", r -> withPost(r, p -> {
            long postId = p.get("postId").getAsLong();
            Map<Long, Integer> stars = postStars.getOrDefault(postId, Map.of());
            Set<Long> seen = new HashSet<>();
            List<JsonObject> list = commentsOf(postId, s.caller(r)).stream().filter(c -> stars.containsKey(c.get("authorId").getAsLong()))
                    .filter(c -> seen.add(c.get("authorId").getAsLong()))
                    .sorted(Comparator.comparing(c -> -stars.get(c.get("authorId").getAsLong()))).collect(Collectors.toList());
            return page(r.qi("startIndex", 0), r.qi("limit", 20), list, this::feedComment, true);
        }));
        s.on("GET", fd + "/posts/{postId}/comments/{commentId}", r -> {
            JsonObject c = comments.get(r.id("commentId"));
            return c == null || c.has("deleted") ? Res.err(404, 140002, "comment not found") : data(feedComment(c));
        });
        s.on("GET", fd + "/posts/{postId}/comments/{commentId}/translation", r -> {
            JsonObject c = comments.get(r.id("commentId"));
            return c == null ? Res.err(404, 140002, "comment not found") : data(translated(c.getAsJsonObject("context")));
        });
        s.on("GET", fd + "/posts/{postId}/comments/{commentId}/replies", r -> {
            long commentId = r.id("commentId");
            List<JsonObject> list = replies.values().stream().filter(x -> x.get("commentId").getAsLong() == commentId && !x.has("deleted"))
                    .sorted(Comparator.comparing(x -> -x.get("replyId").getAsLong())).collect(Collectors.toList());
            return page(r.qi("startIndex", 0), r.qi("limit", 20), list, this::feedReply, false);
        });
        s.on("GET", fd + "/posts/{postId}/comments/{commentId}/replies/{replyId}/translation", r -> {
            JsonObject x = replies.get(r.id("replyId"));
            return x == null ? Res.err(404, 140003, "reply not found") : data(translated(x.getAsJsonObject("context")));
        });
        s.on("GET", fd + "/posts/{postId}/starusers", r -> withPost(r, p -> {
            String name = r.q("displayName");
            List<JsonObject> list = starUsers(p.get("postId").getAsLong()).stream()
                    .filter(u -> name == null || str(u, "displayName").toLowerCase().contains(name.toLowerCase())).collect(Collectors.toList());
            return page(r.qi("startIndex", 0), r.qi("limit", 20), list, u -> u, false);
        }));
        s.on("GET", fd + "/me/boosts", r -> withUser(r, u -> {
            JsonObject out = new JsonObject();
            for (String id : csv(r.q("postIds"))) {
                int n = postStars.getOrDefault(Long.parseLong(id), Map.of()).getOrDefault(uid(u), 0);
                out.add(id, obj("superstarCount", n));
            }
            return data(out);
        }));
        s.on("POST", fd + "/posts/{postId}/boosttutorial", r -> withUser(r, u -> {
            u.addProperty("boostTutorialDone", true);
            return null;
        }));

        // fan feed
        s.on("GET", ff + "/posts", r -> {
            JsonObject viewer = s.caller(r);
            String userId = r.q("userId");
            Set<Long> hide = viewer == null ? Set.of() : hidden.getOrDefault(uid(viewer), Set.of());
            List<JsonObject> list = fanPosts.values().stream()
                    .filter(p -> !p.has("deleted") && !hide.contains(p.get("postId").getAsLong()) && visible(viewer, p))
                    .filter(p -> userId == null || userId.equals(p.get("userId").getAsString()))
                    .sorted(Comparator.comparing(p -> -p.get("postId").getAsLong())).collect(Collectors.toList());
            JsonArray out = new JsonArray();
            list.stream().skip(fanStart(r)).limit(r.qi("limit", 20)).forEach(p -> out.add(fanPost(p, viewer)));
            return out;
        });
        s.on("POST", ff + "/posts", r -> withUser(r, u -> {
            boolean trial = !bool(u, "superFan") && !bool(u, "artist");
            if (trial && quotaLeft(u) <= 0) return Res.err(403, 140010, "no trial posts left");
            if (trial) quotaUsed.merge(uid(u), 1, Integer::sum);
            JsonObject p = obj("postId", s.nextId(), "userId", uid(u), "content", videoThumbnail(content(r.json())),
                    "createTime", System.currentTimeMillis(), "state", 0);
            fanPosts.put(p.get("postId").getAsLong(), p);
            return fanPost(p, u);
        }));
        s.on("GET", ff + "/posts/{postId}", r -> {
            JsonObject p = fanPosts.get(r.id("postId"));
            return p == null || p.has("deleted") ? Res.json(404, obj("error", 140001)) : fanPost(p, s.caller(r));
        });
        s.on("DELETE", ff + "/posts/{postId}", r -> withUser(r, u -> {
            JsonObject p = fanPosts.get(r.id("postId"));
            if (p == null || p.has("deleted")) return Res.json(404, obj("error", 140001));
            if (p.get("userId").getAsLong() != uid(u) && !bool(u, "artist")) return Res.err(403, 403, "not your post");
            p.addProperty("deleted", true);
            return null;
        }));
        s.on("POST", ff + "/posts/{postId}/hide", r -> withUser(r, u -> {
            hidden.computeIfAbsent(uid(u), k -> new HashSet<>()).add(r.id("postId"));
            return null;
        }));
        s.on("GET", ff + "/hiddenposts", r -> withUser(r, u -> jarr(new ArrayList<>(hidden.getOrDefault(uid(u), Set.of())))));
        s.on("DELETE", ff + "/hiddenposts", r -> withUser(r, u -> {
            hidden.remove(uid(u));
            return null;
        }));
        s.on("POST", ff + "/posts/{postId}/block", r -> block(r, fanPosts.get(r.id("postId"))));
        s.on("POST", ff + "/posts/{postId}/comments/{commentId}/block", r -> block(r, fanComments.get(r.id("commentId"))));
        s.on("POST", ff + "/posts/{postId}/comments/{commentId}/replies/{replyId}/block", r -> block(r, fanReplies.get(r.id("replyId"))));
        s.on("GET", ff + "/posts/{postId}/comments", r -> {
            JsonObject viewer = s.caller(r);
            long postId = r.id("postId");
            List<JsonObject> list = fanComments.values().stream()
                    .filter(c -> c.get("postId").getAsLong() == postId && !c.has("deleted") && visible(viewer, c))
                    .sorted(Comparator.comparing(c -> -c.get("commentId").getAsLong())).collect(Collectors.toList());
            JsonArray page = new JsonArray();
            list.stream().skip(fanStart(r)).limit(r.qi("limit", 24)).forEach(c -> page.add(fanComment(c, viewer)));
            Map<Long, Integer> stars = fanStars.getOrDefault(postId, Map.of());
            JsonArray top = new JsonArray();
            list.stream().filter(c -> stars.containsKey(c.get("userId").getAsLong()))
                    .sorted(Comparator.comparing(c -> -stars.get(c.get("userId").getAsLong()))).limit(3)
                    .forEach(c -> top.add(fanComment(c, viewer)));
            return obj("commentList", page, "topFanComments", top);
        });
        s.on("POST", ff + "/posts/{postId}/comments", r -> withUser(r, u -> {
            JsonObject p = fanPosts.get(r.id("postId"));
            if (p == null || p.has("deleted")) return Res.json(404, obj("error", 140001));
            JsonObject c = obj("postId", r.id("postId"), "commentId", s.nextId(), "userId", uid(u), "content", content(r.json()),
                    "createTime", System.currentTimeMillis());
            fanComments.put(c.get("commentId").getAsLong(), c);
            notify(p.get("userId").getAsLong(), u, "ACTIVITY", "commented on your post", "fanfeed/" + r.id("postId"));
            return fanComment(c, u);
        }));
        s.on("GET", ff + "/posts/{postId}/comments/{commentId}", r -> {
            JsonObject c = fanComments.get(r.id("commentId"));
            return c == null || c.has("deleted") ? Res.json(404, obj("error", 140002)) : fanComment(c, s.caller(r));
        });
        s.on("DELETE", ff + "/posts/{postId}/comments/{commentId}", r -> withUser(r, u -> delete(u, fanComments.get(r.id("commentId")), fanPosts)));
        s.on("GET", ff + "/posts/{postId}/comments/{commentId}/replies", r -> {
            JsonObject viewer = s.caller(r);
            long commentId = r.id("commentId");
            JsonArray out = new JsonArray();
            fanReplies.values().stream().filter(x -> x.get("commentId").getAsLong() == commentId && !x.has("deleted") && visible(viewer, x))
                    .sorted(Comparator.comparing(x -> -x.get("replyId").getAsLong())).skip(fanStart(r)).limit(r.qi("limit", 20)).forEach(x -> out.add(fanReply(x)));
            return obj("replyList", out);
        });
        s.on("POST", ff + "/posts/{postId}/comments/{commentId}/replies", r -> withUser(r, u -> {
            JsonObject c = fanComments.get(r.id("commentId"));
            if (c == null || c.has("deleted")) return Res.json(404, obj("error", 140002));
            JsonObject x = obj("postId", r.id("postId"), "commentId", r.id("commentId"), "replyId", s.nextId(), "userId", uid(u),
                    "content", content(r.json()), "createTime", System.currentTimeMillis());
            fanReplies.put(x.get("replyId").getAsLong(), x);
            notify(c.get("userId").getAsLong(), u, "ACTIVITY", "replied to your comment", "fanfeed/" + r.id("postId"));
            return fanReply(x);
        }));
        s.on("DELETE", ff + "/posts/{postId}/comments/{commentId}/replies/{replyId}", r -> withUser(r, u -> delete(u, fanReplies.get(r.id("replyId")), fanPosts)));
        s.on("POST", ff + "/posts/{postId}/boost", this::fanBoost);
        s.on("GET", ff + "/superstars", r -> {
            String name = r.q("searchName");
            JsonArray out = new JsonArray();
            for (String id : csv(r.q("postIds"))) {
                long postId = Long.parseLong(id);
                JsonArray list = new JsonArray();
                fanStars.getOrDefault(postId, Map.of()).entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                        .filter(e -> name == null || name.isEmpty() || str(s.users.get(e.getKey()), "displayName").toLowerCase().contains(name.toLowerCase()))
                        .limit(r.qi("rankCount", 3)).forEach(e -> list.add(superstar(postId, e.getKey(), e.getValue())));
                out.add(obj("postId", postId, "superstarList", list));
            }
            return out;
        });
        s.on("GET", ff + "/usersuperstars", r -> {
            JsonArray out = new JsonArray();
            for (String key : csv(r.q("keys"))) {
                String[] pu = key.replace("\"", "").split("-");
                long postId = Long.parseLong(pu[0]), userId = Long.parseLong(pu[1]);
                JsonArray list = new JsonArray();
                list.add(superstar(postId, userId, fanStars.getOrDefault(postId, Map.of()).getOrDefault(userId, 0)));
                out.add(obj("postId", postId, "superstarList", list));
            }
            return out;
        });
        s.on("GET", "/fanfeed/v1/quota/trial", r -> withUser(r, u -> obj("remainQuota", quotaLeft(u))));
        s.on("GET", ff + "/posts/{postId}/translation", r -> fanTranslation(fanPosts.get(r.id("postId"))));
        s.on("GET", ff + "/posts/{postId}/comments/{commentId}/translation", r -> fanTranslation(fanComments.get(r.id("commentId"))));
        s.on("GET", ff + "/posts/{postId}/comments/{commentId}/replies/{replyId}/translation", r -> fanTranslation(fanReplies.get(r.id("replyId"))));

        // inbox
        s.on("GET", "/inbox/v1/forums/{forumId}/channels", r -> withUser(r, u -> data(jarr(List.of(
                obj("channelName", inboxChannel(uid(u))), obj("channelName", "forum-" + s.forumId))))));
        s.on("GET", "/inbox/v1/forums/{forumId}/messages", r -> withUser(r, u -> {
            List<String> labels = csv(r.q("labels"));
            List<JsonObject> list = inbox.stream().filter(x -> x.get("userId").getAsLong() == uid(u))
                    .filter(x -> labels.isEmpty() || x.getAsJsonArray("labels").asList().stream().anyMatch(l -> labels.contains(l.getAsString())))
                    .sorted(Comparator.comparing(x -> -x.get("messageId").getAsLong())).collect(Collectors.toList());
            return page(r.qi("startIndex", 0), r.qi("limit", 20), list, this::inboxMessage, false);
        }));
        s.on("PUT", "/inbox/v1/forums/{forumId}/messages/{messageId}/labels", r -> withUser(r, u -> {
            for (JsonObject x : inbox) {
                if (x.get("messageId").getAsLong() == r.id("messageId") && x.get("userId").getAsLong() == uid(u)) {
                    JsonArray labels = x.getAsJsonArray("labels");
                    r.json().getAsJsonArray("labels").forEach(l -> {
                        // READ and UNREAD replace each other
                        labels.remove(new com.google.gson.JsonPrimitive("READ".equals(l.getAsString()) ? "UNREAD" : "READ"));
                        if (!labels.contains(l)) labels.add(l);
                    });
                    return null;
                }
            }
            return Res.err(404, 404, "no such message");
        }));

        // billing
        s.on("GET", b + "/products", r -> {
            List<String> cat = csv(r.q("category")), type = csv(r.q("type"));
            JsonArray out = new JsonArray();
            for (JsonElement e : s.seed.getAsJsonArray("products")) {
                JsonObject p = e.getAsJsonObject();
                if ((cat.isEmpty() || cat.contains(str(p, "productType"))) && (type.isEmpty() || type.contains(str(p, "purchaseType")))) out.add(p);
            }
            return data(out);
        });
        s.on("GET", b + "/bills", r -> withUser(r, u -> {
            List<String> cat = csv(r.q("category")), type = csv(r.q("type")), channel = csv(r.q("paymentChannel")), status = csv(r.q("billStatus"));
            List<JsonObject> list = bills.values().stream().filter(x -> x.get("userId").getAsLong() == uid(u))
                    .filter(x -> cat.isEmpty() || cat.contains(str(x.getAsJsonObject("product"), "productType")))
                    .filter(x -> type.isEmpty() || type.contains(str(x.getAsJsonObject("product"), "purchaseType")))
                    .filter(x -> channel.isEmpty() || channel.contains(str(x, "channel")))
                    .filter(x -> status.isEmpty() || status.contains(str(x, "status")))
                    .sorted(Comparator.comparing(x -> -x.get("billId").getAsLong())).collect(Collectors.toList());
            int per = r.qi("itemsPerPage", 50);
            return page(Math.max(0, r.qi("page", 1) - 1) * per, per, list,
                    x -> obj("billId", x.get("billId"), "billDescription", x.get("billDescription"), "createdAt", x.get("createdAt"),
                            "product", x.get("product")), false);
        }));
        s.on("POST", b + "/bills", r -> withUser(r, u -> {
            JsonObject q = r.json();
            JsonObject product = product(str(q.getAsJsonObject("product"), "productId"));
            if (product == null) return Res.err(400, 520003, "no such product");
            String methodId = q.has("paymentMethod") ? str(q.getAsJsonObject("paymentMethod"), "methodId") : null;
            String channel = "GOOGLE_PLAY";
            for (JsonElement pm : product.getAsJsonArray("paymentMethods")) {
                if (str(pm.getAsJsonObject(), "methodId").equals(methodId)) channel = str(pm.getAsJsonObject(), "channelType");
            }
            long billId = s.nextId();
            JsonObject bill = obj("billId", billId, "userId", uid(u), "product", product, "status", "PENDING", "channel", channel,
                    "billDescription", str(product, "productName"), "createdAt", LocalServer.now(), "shippingDetails", q.get("shippingDetails"));
            bills.put(billId, bill);
            return data(obj("billId", billId, "testing", false, "transactionResponse", new JsonObject()));
        }));
        s.on("POST", b + "/bills/{billId}/verification", r -> withUser(r, u -> {
            JsonObject bill = bills.get(r.id("billId"));
            if (bill == null || bill.get("userId").getAsLong() != uid(u)) return Res.err(404, 520004, "no such bill");
            String code = str(r.json(), "couponCode");
            JsonObject coupon = code == null ? null : coupon(code);
            if (coupon == null || !str(coupon, "productId").equals(str(bill.getAsJsonObject("product"), "productId"))) {
                // no store can be asked here, so a payment receipt is never confirmed
                bill.addProperty("status", "FAILED");
                return Res.err(400, 520100, "the payment could not be verified");
            }
            coupon.addProperty("usedBy", uid(u));
            grant(u, bill);
            return obj("code", 0, "message", "OK", "data", obj("billId", bill.get("billId"), "testing", false));
        }));
        s.on("GET", b + "/coupons/{couponCode}", r -> {
            JsonObject c = coupon(r.var("couponCode"));
            if (c == null) return Res.err(400, 520001, "invalid coupon code");
            if (c.has("usedBy")) return Res.err(400, 520002, "coupon code already used");
            return data(obj("product", product(str(c, "productId"))));
        });
        s.on("GET", b + "/me/credit", r -> withUser(r, u -> data(obj("userCredit", u.get("credit").getAsLong()))));
        s.on("POST", b + "/bills/restoration", r -> withUser(r, u -> {
            // only bills this server has verified can be restored; a bare store receipt is unknown here
            JsonArray out = new JsonArray();
            bills.values().stream().filter(x -> x.get("userId").getAsLong() == uid(u) && "ACTIVE".equals(str(x, "status")))
                    .forEach(x -> out.add(obj("billId", x.get("billId"), "testing", false)));
            return obj("code", 0, "message", out.size() + " bills restored");
        }));

        // device
        s.on("POST", "/device/v1/forums/{forumId}/devices", r -> {
            JsonObject q = r.json();
            JsonObject u = s.caller(r);
            for (JsonObject d : devices.values()) {
                if (str(d, "deviceUuid") != null && str(d, "deviceUuid").equals(str(q, "deviceUuid"))) {
                    q.entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
                    return data(obj("deviceId", d.get("deviceId")));
                }
            }
            long id = s.nextId();
            q.addProperty("deviceId", id);
            if (u != null) q.addProperty("userId", uid(u));
            devices.put(id, q);
            return data(obj("deviceId", id));
        });
        s.on("DELETE", "/device/v1/forums/{forumId}/devices/{deviceId}", r -> devices.remove(r.id("deviceId")) == null
                ? Res.err(404, 404, "no such device") : null);

        // multimedia: a presigned URL whose PUT keeps the file under /files/up/
        s.on("POST", "/multimedia/v1/forums/{forumId}/presignedurls", r -> withUser(r, u -> {
            JsonObject q = r.json();
            String ext = q.has("resourceFileExtension") ? str(q, "resourceFileExtension") : "jpg";
            String name = "up/" + str(q, "resourceAssociationType").toLowerCase() + "/" + UUID.randomUUID() + "." + ext;
            String signature = UUID.randomUUID().toString().replace("-", "");
            s.presigned.add(name + "?" + signature);
            return data(obj("url", s.base + "/files/" + name + "?signature=" + signature));
        }));

        // baboon user search
        s.on("POST", "/baboon/v1/search", r -> {
            JsonObject q = r.json();
            String pattern = str(q, "pattern") == null ? "" : str(q, "pattern").toLowerCase();
            List<JsonObject> found = s.users.values().stream().filter(u -> str(u, "displayName").toLowerCase().contains(pattern))
                    .collect(Collectors.toList());
            JsonArray results = new JsonArray();
            found.stream().skip(q.has("offset") ? q.get("offset").getAsInt() : 0).limit(q.has("limit") ? q.get("limit").getAsInt() : 20)
                    .forEach(u -> results.add(obj("userId", u.get("userId"), "displayName", u.get("displayName"),
                            "portraitUrl", u.get("portraitUrl"), "isArtist", u.get("artist"), "isSuperFan", u.get("superFan"))));
            return obj("message", "OK", "numFound", found.size(), "results", results, "searchQuery", q);
        });

        // rms (on the web host): the push channels of a user or of a guest
        s.on("GET", "/rms/v1/users/{userId}/channels", r -> jarr(List.of(
                obj("name", inboxChannel(r.var("userId")), "forPushNotification", true, "forArtist", false),
                obj("name", "forum-" + s.forumId, "forPushNotification", true, "forArtist", false))));
        s.on("GET", "/rms/v1/guest/{storePackageName}/channels", r -> jarr(List.of(
                obj("name", "forum-" + s.forumId, "forPushNotification", true, "forArtist", false))));

        // activity: foreground ping
        s.on("POST", "/activity/activity/v1/memberAppProfiles/{userId}/foreground", r -> {
            JsonObject u = s.users.get(r.id("userId"));
            if (u == null) return Res.err(404, 404, "no such user");
            u.addProperty("lastForegroundAt", LocalServer.now());
            return Res.text(200, "");
        });
    }

    // ---- membership ----

    private Object sendPin(Req r, String how) {
        String phone = str(r.json(), "phoneNumber");
        if (phone == null || !phone.matches("\\+?[0-9]{6,15}")) return Res.err(400, 112000, "invalid phone number");
        pinFailures.remove(phone);
        String pin = String.format("%06d", random.nextInt(1_000_000));
        s.pins.put(phone, pin);
        System.out.println("[stub-server] PIN for " + phone + " (" + how + "): " + pin);
        if (how.equals("SMS")) smsOutbox.add(obj("phoneNumber", phone, "message", pin + " is your sign-in PIN.", "sentAt", LocalServer.now()));
        return ok();
    }

    /** A wrong PIN counts; the fifth wrong one drops it (112004), a missing one is 112006, a wrong one 112003. */
    private Res checkPin(String phone, String pincode) {
        String pin = s.pins.get(phone);
        if (pin == null) return Res.err(400, 112006, "no PIN was sent to this phone number, or it was dropped");
        if (pin.equals(pincode)) return null;
        if (pinFailures.merge(phone, 1, Integer::sum) >= 5) {
            s.pins.remove(phone);
            pinFailures.remove(phone);
            return Res.err(400, 112004, "too many wrong PINs");
        }
        return Res.err(400, 112003, "wrong PIN");
    }

    private Object createToken(Req r) {
        JsonObject q = r.json();
        String grant = str(q, "grantType");
        JsonObject u;
        if ("REFRESH_TOKEN".equals(grant)) {
            Long id = s.refreshTokens.get(str(q, "refreshToken"));
            if (id == null) return Res.err(401, 110002, "refresh token not valid");
            u = s.users.get(id);
        } else if ("SMS".equals(grant) || "PHONE".equals(grant) && q.has("pincode")) {
            String phone = str(q, "phoneNumber");
            Res wrong = checkPin(phone, str(q, "pincode"));
            if (wrong != null) return wrong;
            s.pins.remove(phone);
            u = userBy("phoneNumber", phone, "Fan " + phone.substring(Math.max(0, phone.length() - 4)));
        } else if (str(q, "accessToken") != null && !str(q, "accessToken").isEmpty()) {
            // a sign-in service's token names the account; no such service is reachable here to check it
            u = userBy("signInToken", grant + ":" + str(q, "accessToken"), "Fan");
        } else {
            return Res.err(400, 112007, "grant not supported");
        }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        s.tokens.put(access, uid(u));
        s.refreshTokens.put(refresh, uid(u));
        if (q.has("deviceUuid")) u.add("deviceUuid", q.get("deviceUuid"));
        u.addProperty("signedInAt", s.nextId()); // the EMS calls name the device: its last user is meant
        long t = System.currentTimeMillis();
        return data(obj("accessToken", access, "accessTokenExpiredAt", java.time.Instant.ofEpochMilli(t + 86_400_000L).toString(),
                "refreshToken", refresh, "refreshTokenExpiredAt", java.time.Instant.ofEpochMilli(t + 30 * 86_400_000L).toString()));
    }

    private JsonObject userBy(String key, String value, String name) {
        for (JsonObject u : s.users.values()) {
            if (value.equals(str(u, key))) return u;
        }
        JsonObject u = s.newUser(name);
        u.addProperty(key, value);
        if (key.equals("phoneNumber")) u.addProperty("phoneNumber", value);
        return u;
    }

    private JsonObject memberUser(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"memberId", "userId", "businessUserId", "countryCode", "deviceUuid", "email", "phoneNumber",
                "portraitUrl", "firstName", "lastName", "displayName", "artist", "superFan", "locked", "freshUser", "createdAt", "updatedAt"}) {
            if (u.has(k)) o.add(k, u.get(k));
        }
        o.addProperty("forumId", s.forumId);
        o.addProperty("packageName", s.seed.getAsJsonObject("forum").get("packageName").getAsString());
        return o;
    }

    // ---- forum ----

    private static final Set<String> ENCRYPTED = Set.of("forumId", "forumName", "artistName", "artistIconUrl", "artistPhotoUrl",
            "stickerIconUrl", "subscriptionBackgroundImageUrl", "spotifyBannerImageUrl", "packageName", "spotifyClientId",
            "goliveEndpointKey", "apiBaseUrl", "legacyApiBaseUrl", "stickerBundleUrls", "pubnubPublishKey", "pubnubSubscribeKey",
            "feedSharingLink", "contentSharingLink");

    private JsonObject forumConfig(List<String> filters) throws Exception {
        JsonObject forum = s.seed.getAsJsonObject("forum").deepCopy();
        JsonObject out = new JsonObject();
        // the app reads these string fields 3DES-encrypted (DecodedForumConfig)
        for (Map.Entry<String, JsonElement> e : forum.entrySet()) {
            if (!ENCRYPTED.contains(e.getKey())) {
                out.add(e.getKey(), e.getValue());
            } else if (e.getValue().isJsonArray()) {
                JsonArray a = new JsonArray();
                for (JsonElement x : e.getValue().getAsJsonArray()) a.add(Ems.encrypt(x.getAsString()));
                out.add(e.getKey(), a);
            } else {
                out.addProperty(e.getKey(), Ems.encrypt(e.getValue().getAsString()));
            }
        }
        if (filters == null) return out;
        // a filter names a field or a dotted path below one ("legacyCloudConfig.check_version")
        JsonObject picked = new JsonObject();
        for (String filter : filters) {
            String[] parts = filter.split("\\.");
            JsonElement src = out;
            JsonObject dst = picked;
            for (int i = 0; i < parts.length && src != null && src.isJsonObject(); i++) {
                src = src.getAsJsonObject().get(parts[i]);
                if (src == null) break;
                if (i == parts.length - 1) {
                    dst.add(parts[i], src);
                } else {
                    if (!dst.has(parts[i])) dst.add(parts[i], new JsonObject());
                    dst = dst.getAsJsonObject(parts[i]);
                }
            }
        }
        picked.add("forumId", out.get("forumId"));
        picked.add("updatedAt", out.get("updatedAt"));
        return picked;
    }

    // ---- feed ----

    private JsonObject livePost(long postId) {
        JsonObject p = posts.get(postId);
        return p == null || p.has("deleted") ? null : p;
    }

    private Object withPost(Req r, UserHandler h) throws Exception {
        JsonObject p = livePost(r.id("postId"));
        return p == null ? Res.err(404, 140001, "post not found") : h.handle(p);
    }

    private List<JsonObject> commentsOf(long postId, JsonObject viewer) {
        return comments.values().stream().filter(c -> c.get("postId").getAsLong() == postId && !c.has("deleted"))
                .filter(c -> viewer == null || !blocked.getOrDefault(uid(viewer), Set.of()).contains(c.get("authorId").getAsLong()))
                .sorted(Comparator.comparing(c -> -c.get("commentId").getAsLong())).collect(Collectors.toList());
    }

    JsonObject starUser(long userId, long postId) {
        JsonObject u = s.users.get(userId);
        JsonObject o = obj("userId", userId, "displayName", u == null ? "" : u.get("displayName"),
                "portraitUrl", u == null ? "" : u.get("portraitUrl"), "artist", u != null && bool(u, "artist"),
                "superFan", u != null && bool(u, "superFan"), "postId", postId,
                "superstarCount", postStars.getOrDefault(postId, Map.of()).getOrDefault(userId, 0));
        comments.values().stream().filter(c -> c.get("postId").getAsLong() == postId && c.get("authorId").getAsLong() == userId && !c.has("deleted"))
                .mapToLong(c -> c.get("commentId").getAsLong()).max().ifPresent(id -> o.addProperty("latestCommentId", id));
        return o;
    }

    private List<JsonObject> starUsers(long postId) {
        return postStars.getOrDefault(postId, Map.of()).entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                .map(e -> starUser(e.getKey(), postId)).collect(Collectors.toList());
    }

    JsonObject feedPost(JsonObject p, JsonObject viewer) {
        long postId = p.get("postId").getAsLong();
        List<JsonObject> cs = commentsOf(postId, viewer);
        long replyCount = replies.values().stream().filter(x -> x.get("postId").getAsLong() == postId && !x.has("deleted")).count();
        Map<Long, Integer> stars = postStars.getOrDefault(postId, Map.of());
        int starCount = stars.values().stream().mapToInt(Integer::intValue).sum();
        // The feed screens read a post's macroArguments as always there: none is an empty map.
        JsonObject context = p.getAsJsonObject("context").deepCopy();
        if (!context.has("macroArguments")) context.add("macroArguments", new JsonObject());
        JsonObject o = obj("postId", postId, "postType", p.get("postType"), "postStatus", "DONE",
                "subscriberOnly", bool(p, "subscriberOnly"), "pinned", bool(p, "pinned"), "createdAt", p.get("createdAt"),
                "forumId", s.forumId, "engagementCount", cs.size() + replyCount + starCount, "commentCount", cs.size(),
                "replyCount", replyCount, "superstarCount", starCount,
                "starUsers", jarr(starUsers(postId).stream().limit(3).collect(Collectors.toList())),
                "topComments", jarr(cs.stream().limit(2).map(this::feedComment).collect(Collectors.toList())),
                "me", obj("boosted", viewer == null ? 0 : stars.getOrDefault(uid(viewer), 0)),
                "context", context, "sharedUrl", s.base + "/share/feed/" + postId,
                "author", starUser(p.get("authorId").getAsLong(), postId));
        if (p.has("deepLink")) o.add("deepLink", p.get("deepLink"));
        if (p.has("photo") || p.has("video")) {
            JsonObject mm = obj("mediaPhotoUrl", p.get("photo"), "mediaPhotoThumbnailUrl", p.get("photo"),
                    "mediaAspect", obj("width", 640, "height", 640));
            if (p.has("video")) mm.add("mediaUrl", p.get("video"));
            o.add("multimedia", mm);
        }
        return o;
    }

    JsonObject feedComment(JsonObject c) {
        long postId = c.get("postId").getAsLong(), commentId = c.get("commentId").getAsLong();
        List<JsonObject> rs = replies.values().stream().filter(x -> x.get("commentId").getAsLong() == commentId && !x.has("deleted"))
                .collect(Collectors.toList());
        return obj("postId", postId, "commentId", commentId, "author", starUser(c.get("authorId").getAsLong(), postId),
                "context", c.get("context"), "createdAt", c.get("createdAt"), "replyCount", rs.size(),
                "topReplies", jarr(rs.stream().skip(Math.max(0, rs.size() - 2)).map(this::feedReply).collect(Collectors.toList())));
    }

    JsonObject feedReply(JsonObject x) {
        return obj("postId", x.get("postId"), "commentId", x.get("commentId"), "replyId", x.get("replyId"),
                "author", starUser(x.get("authorId").getAsLong(), x.get("postId").getAsLong()),
                "context", x.get("context"), "createdAt", x.get("createdAt"));
    }

    /** No translation service is reachable here: the text comes back as it is, marked translated. */
    private JsonObject translated(JsonObject context) {
        JsonObject o = context == null ? new JsonObject() : context.deepCopy();
        o.addProperty("translatedMessage", o.has("message") ? o.get("message").getAsString() : "");
        o.addProperty("locale", "en");
        o.addProperty("translationToggle", true);
        return o;
    }

    /** The message context the app builds itself (FeedUtil.buildMessageContext) from a sticker or an F2F text array. */
    static JsonObject messageContext(String sticker, String msg, String plain) {
        JsonObject ctx = new JsonObject();
        JsonObject macros = new JsonObject();
        if (sticker != null && !sticker.isEmpty()) {
            macros.add("MACRO", obj("type", "STICKER", "value", sticker, "stickerId", sticker));
            ctx.addProperty("message", "${MACRO}");
            ctx.add("macroArguments", macros);
            return ctx;
        }
        StringBuilder sb = new StringBuilder();
        try {
            JsonArray items = JsonParser.parseString(msg).getAsJsonArray();
            for (int i = 0; i < items.size(); i++) {
                JsonObject it = items.get(i).getAsJsonObject();
                String w = it.has("w") ? it.get("w").getAsString() : "";
                if (w.isEmpty()) continue;
                if (it.get("t").getAsInt() == 2) {
                    macros.add("MACRO" + i, obj("type", "USER", "value", w, "userId", it.has("user_id") ? it.get("user_id").getAsLong() : 0));
                    sb.append("${MACRO").append(i).append("}");
                } else {
                    sb.append(w);
                }
            }
        } catch (Exception e) {
            sb.setLength(0);
            sb.append(plain == null ? (msg == null ? "" : msg) : plain);
        }
        ctx.addProperty("message", sb.toString());
        if (macros.size() > 0) ctx.add("macroArguments", macros);
        return ctx;
    }

    // ---- fan feed ----

    private boolean visible(JsonObject viewer, JsonObject item) {
        return viewer == null || !blocked.getOrDefault(uid(viewer), Set.of()).contains(item.get("userId").getAsLong());
    }

    private int quotaLeft(JsonObject u) {
        return Math.max(0, s.seed.get("fanFeedTrialQuota").getAsInt() - quotaUsed.getOrDefault(uid(u), 0));
    }

    /** The app counts the fan feed's `start` from 1 (the first item is 1). */
    private static int fanStart(Req r) {
        return Math.max(0, r.qi("start", 1) - 1);
    }

    private static JsonObject content(JsonObject q) {
        JsonObject c = new JsonObject();
        for (String k : new String[]{"type", "article", "metadata", "deeplink"}) {
            if (q.has(k)) c.add(k, q.get(k));
        }
        if (!c.has("type")) c.addProperty("type", 0);
        c.addProperty("locale", "en");
        return c;
    }

    /** A video post (res_link only) gets a placeholder picture as its photo: no video frame can be read here. */
    private JsonObject videoThumbnail(JsonObject c) {
        String m = str(c, "metadata");
        JsonObject meta = m != null && m.startsWith("{") ? JsonParser.parseString(m).getAsJsonObject() : null;
        if (meta != null && meta.has("res_link") && !meta.has("photo")) {
            meta.addProperty("photo", s.base + "/files/img/video.png");
            meta.addProperty("photo_thumbnail", s.base + "/files/img/video.png");
            c.addProperty("metadata", meta.toString());
        }
        return c;
    }

    JsonObject fanUser(long userId, long postId) {
        JsonObject u = s.users.get(userId);
        return obj("memberAppProfileId", userId, "displayName", u == null ? "" : u.get("displayName"),
                "userName", u == null ? "" : u.get("displayName"), "userIcon", u == null ? "" : u.get("portraitUrl"),
                "isSuperfan", u != null && bool(u, "superFan"), "isArtist", u != null && bool(u, "artist"),
                "superstarCount", fanStars.getOrDefault(postId, Map.of()).getOrDefault(userId, 0));
    }

    JsonObject fanPost(JsonObject p, JsonObject viewer) {
        long postId = p.get("postId").getAsLong();
        List<JsonObject> cs = fanComments.values().stream().filter(c -> c.get("postId").getAsLong() == postId && !c.has("deleted")
                && visible(viewer, c)).sorted(Comparator.comparing(c -> -c.get("commentId").getAsLong())).collect(Collectors.toList());
        Map<Long, Integer> stars = fanStars.getOrDefault(postId, Map.of());
        long starCount = stars.values().stream().mapToInt(Integer::intValue).sum();
        return obj("postId", postId, "user", fanUser(p.get("userId").getAsLong(), postId), "content", p.get("content"),
                "createTime", p.get("createTime"), "state", p.get("state"), "sharingLink", s.base + "/share/fanfeed/" + postId,
                "meta", obj("commentCount", cs.size(), "engagementCount", cs.size() + (int) starCount, "superstarCount", starCount,
                        "selfSuperstarCount", viewer == null ? 0 : stars.getOrDefault(uid(viewer), 0),
                        "topComments", jarr(cs.stream().limit(2).map(c -> fanComment(c, viewer)).collect(Collectors.toList()))));
    }

    JsonObject fanComment(JsonObject c, JsonObject viewer) {
        long commentId = c.get("commentId").getAsLong(), postId = c.get("postId").getAsLong();
        List<JsonObject> rs = fanReplies.values().stream().filter(x -> x.get("commentId").getAsLong() == commentId && !x.has("deleted")
                && visible(viewer, x)).collect(Collectors.toList());
        return obj("postId", postId, "commentId", commentId, "user", fanUser(c.get("userId").getAsLong(), postId),
                "content", c.get("content"), "createTime", c.get("createTime"),
                "meta", obj("replyCount", rs.size(), "selfSuperstarCount", viewer == null ? 0 : fanStars.getOrDefault(postId, Map.of()).getOrDefault(uid(viewer), 0),
                        "topReplies", jarr(rs.stream().skip(Math.max(0, rs.size() - 2)).map(this::fanReply).collect(Collectors.toList()))));
    }

    JsonObject fanReply(JsonObject x) {
        return obj("postId", x.get("postId"), "commentId", x.get("commentId"), "replyId", x.get("replyId"),
                "user", fanUser(x.get("userId").getAsLong(), x.get("postId").getAsLong()), "content", x.get("content"),
                "createTime", x.get("createTime"), "meta", obj("replyCount", 0,
                        "selfSuperstarCount", fanStars.getOrDefault(x.get("postId").getAsLong(), Map.of()).getOrDefault(x.get("userId").getAsLong(), 0)));
    }

    private JsonObject superstar(long postId, long userId, int stars) {
        JsonObject u = s.users.get(userId);
        JsonObject o = obj("memberAppProfileId", userId, "nickName", u == null ? "" : u.get("displayName"),
                "userIcon", u == null ? "" : u.get("portraitUrl"), "superstar", stars, "superfan", u != null && bool(u, "superFan"));
        fanComments.values().stream().filter(c -> c.get("postId").getAsLong() == postId && c.get("userId").getAsLong() == userId && !c.has("deleted"))
                .mapToLong(c -> c.get("commentId").getAsLong()).max().ifPresent(id -> o.addProperty("lastCommentId", id));
        return o;
    }

    private Object fanBoost(Req r) throws Exception {
        return withUser(r, u -> {
            JsonObject p = fanPosts.get(r.id("postId"));
            if (p == null || p.has("deleted")) return Res.json(404, obj("error", 140001));
            JsonObject q = r.json();
            int want = Math.max(1, q.has("superStarCount") ? q.get("superStarCount").getAsInt() : 1);
            long credit = u.get("credit").getAsLong(), cost = STAR_CREDITS * want;
            if (credit < cost) {
                return obj("resp", 0, "decutStar", 0, "remainingStar", credit, "lackStar", cost - credit, "superStarCount", 0);
            }
            u.addProperty("credit", credit - cost);
            profileChanged(u);
            fanStars.computeIfAbsent(r.id("postId"), k -> new LinkedHashMap<>()).merge(uid(u), want, Integer::sum);
            notify(p.get("userId").getAsLong(), u, "BOOST", "${USER} boosted your post with " + want + " stars", "fanfeed/" + r.id("postId"));
            return obj("resp", 1, "decutStar", cost, "remainingStar", credit - cost, "lackStar", 0, "superStarCount", want);
        });
    }

    private Object block(Req r, JsonObject item) throws Exception {
        return withUser(r, u -> {
            if (item == null) return Res.json(404, obj("error", 140001));
            blocked.computeIfAbsent(uid(u), k -> new HashSet<>()).add(item.get("userId").getAsLong());
            item.addProperty("reportedAs", str(r.json(), "reason"));
            return null;
        });
    }

    private Object delete(JsonObject u, JsonObject item, Map<Long, JsonObject> postsOf) {
        if (item == null || item.has("deleted")) return Res.json(404, obj("error", 140002));
        JsonObject post = postsOf.get(item.get("postId").getAsLong());
        boolean mine = item.get("userId").getAsLong() == uid(u) || post != null && post.get("userId").getAsLong() == uid(u);
        if (!mine && !bool(u, "artist")) return Res.err(403, 403, "not yours");
        item.addProperty("deleted", true);
        return null;
    }

    private Object fanTranslation(JsonObject item) {
        if (item == null) return Res.json(404, obj("error", 140001));
        JsonObject content = item.getAsJsonObject("content");
        String article = content.has("article") ? content.get("article").getAsString() : "";
        JsonObject ctx = messageContext(null, article, article);
        String message = ctx.get("message").getAsString();
        return data(obj("message", message, "translatedMessage", message, "translationToggle", true,
                "macroArguments", ctx.has("macroArguments") ? ctx.get("macroArguments").toString() : "{}"));
    }

    // ---- inbox ----

    /** A message to a user about another user's act on their content. */
    void notify(long toUserId, JsonObject from, String label, String message, String deeplink) {
        if (toUserId == uid(from)) return;
        JsonArray labels = new JsonArray();
        labels.add(label);
        inbox.add(obj("messageId", s.nextId(), "userId", toUserId, "senderId", uid(from), "labels", labels,
                "context", obj("message", message, "macroArguments", obj("USER", obj("type", "USER", "value", from.get("displayName"), "userId", uid(from)))),
                "thumbnail", from.get("portraitUrl"), "deeplink", s.seed.get("deeplinkScheme").getAsString() + deeplink,
                "createdAt", LocalServer.now()));
        publish(inboxChannel(toUserId), "system:activity-notify", obj("action", "UPDATE"));
    }

    // ---- real-time notices ----

    String inboxChannel(Object userId) {
        return "inbox-" + s.forumId + "-" + userId;
    }

    /** A notice on a channel, in the shape the app's real-time listener reads: {"message": {"type", "meta"}}. */
    void publish(String channel, String type, JsonObject meta) {
        published.add(obj("channel", channel, "timetoken", published.size() + 1, "message", obj("message", obj("type", type, "meta", meta))));
    }

    /** The user's credit or subscription changed: their app fetches it again. */
    void profileChanged(JsonObject u) {
        publish(inboxChannel(uid(u)), "system:user-profile-notify", new JsonObject());
    }

    /** An artist feed post changed: each app that holds it fetches it again. */
    void postChanged(long postId) {
        publish("forum-" + s.forumId, "system:single-feed-post-notify", obj("deeplink", s.seed.get("deeplinkScheme").getAsString() + "feed/" + postId));
    }

    private JsonObject inboxMessage(JsonObject x) {
        JsonObject u = s.users.get(x.get("senderId").getAsLong());
        return obj("messageId", x.get("messageId"), "labels", x.get("labels"), "context", x.get("context"),
                "thumbnail", x.get("thumbnail"), "deeplink", x.get("deeplink"), "createdAt", x.get("createdAt"),
                "sender", obj("userId", x.get("senderId"), "displayName", u == null ? "" : u.get("displayName"),
                        "portraitUrl", u == null ? "" : u.get("portraitUrl"), "artist", u != null && bool(u, "artist"),
                        "superFan", u != null && bool(u, "superFan")));
    }

    // ---- billing ----

    private JsonObject product(String productId) {
        for (JsonElement e : s.seed.getAsJsonArray("products")) {
            if (str(e.getAsJsonObject(), "productId").equals(productId)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject coupon(String code) {
        for (JsonElement e : s.seed.getAsJsonArray("coupons")) {
            if (str(e.getAsJsonObject(), "couponCode").equalsIgnoreCase(code)) return e.getAsJsonObject();
        }
        return null;
    }

    private void grant(JsonObject u, JsonObject bill) {
        JsonObject product = bill.getAsJsonObject("product");
        bill.addProperty("status", "ACTIVE");
        if ("SUBSCRIPTION".equals(str(product, "productType"))) {
            u.addProperty("superFan", true);
        } else {
            u.addProperty("credit", u.get("credit").getAsLong() + product.get("productCredit").getAsLong());
        }
        profileChanged(u);
    }

    // ---- helpers ----

    interface UserHandler {
        Object handle(JsonObject user) throws Exception;
    }

    private Object withUser(Req r, UserHandler h) throws Exception {
        JsonObject u = s.caller(r);
        return u == null ? Res.err(401, 110001, "access token missing or expired") : h.handle(u);
    }

    static long uid(JsonObject u) {
        return u.get("userId").getAsLong();
    }

    static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? null : o.get(k).getAsString();
    }

    static boolean bool(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    static List<String> csv(String v) {
        List<String> out = new ArrayList<>();
        if (v == null) return out;
        for (String x : v.split(",")) {
            if (!x.trim().isEmpty()) out.add(x.trim());
        }
        return out;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) continue;
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : LocalServer.GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonArray jarr(List<?> items) {
        JsonArray a = new JsonArray();
        for (Object x : items) a.add(x instanceof JsonElement ? (JsonElement) x : LocalServer.GSON.toJsonTree(x));
        return a;
    }

    static JsonObject data(JsonElement d) {
        return obj("data", d);
    }

    static JsonObject codeData(JsonElement d) {
        return obj("code", 0, "message", "OK", "data", d);
    }

    static JsonObject ok() {
        return obj("code", 0, "message", "OK");
    }

    private static JsonObject page(int start, int limit, List<JsonObject> list, java.util.function.Function<JsonObject, JsonObject> map, boolean withCode) {
        JsonArray a = new JsonArray();
        list.stream().skip(start).limit(limit).forEach(x -> a.add(map.apply(x)));
        return withCode ? codeData(a) : data(a);
    }
}
