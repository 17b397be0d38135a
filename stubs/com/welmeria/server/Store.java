/*
 * Stand-in for the app's REST backend: the in-memory state (API keys, users, sessions, groups,
 * attenders, messages, POIs, media, positions) and the rules the app's calls rely on. RestServer
 * calls it under its lock; every method answers the JSON object the app reads or throws ApiError.
 */
package com.welmeria.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Store {

    /** A refused call: its HTTP status and a short reason. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class User {
        String hash, email, salt, passwordHash, username, gender, birthday, language;
        String regDate, emailConfirmed, provider, uid;
        Media avatar;
        String lat, lng, positionDate;
        /** Users this user made itself visible to (users/{hash}/visibleto): user hash to date. */
        final Map<String, String> visibleTo = new LinkedHashMap<>();
    }

    static final class Group {
        String hash, name, adminHash, regDate, visibility, chat, pois, lat, lng;
        boolean visibleRequired, anonymous, isPublic, searchable, pairGroup;
        int visibilityDeltaTime;
        Media avatar;
        final List<Attender> attenders = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
    }

    /** A user in a group, or a pending invite (userHash null, email set). */
    static final class Attender {
        String hash, userHash, email, regDate;
        boolean visible, showMap = true, system;
    }

    static final class Message {
        String hash, userHash, text, regDate;
        Media media;
    }

    static final class Poi {
        String hash, name, description, street, lat, lng, groupHash, userHash, regDate;
        Media avatar;
    }

    static final class Media {
        final String hash, type;
        final byte[] bytes;

        Media(String hash, String type, byte[] bytes) {
            this.hash = hash;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final SecureRandom random = new SecureRandom();
    private final String mediaUrl;
    private final Map<String, String> keyByUnique = new HashMap<>();
    private final Set<String> apiKeys = new LinkedHashSet<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Poi> pois = new LinkedHashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    final List<String> resetRequests = new ArrayList<>();
    final List<String> confirmationRequests = new ArrayList<>();

    Store(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    // ---- keys, sessions, accounts

    JsonObject createApiKey(JsonObject b) {
        String unique = str(b, "unique");
        String key = unique == null ? null : keyByUnique.get(unique);
        if (key == null) {
            key = newHash();
            apiKeys.add(key);
            if (unique != null) keyByUnique.put(unique, key);
        }
        JsonObject o = new JsonObject();
        o.addProperty("apiKey", key);
        return o;
    }

    boolean knownKey(String key) {
        return key != null && apiKeys.contains(key);
    }

    User userForToken(String token) {
        return token == null ? null : users.get(sessions.get(token));
    }

    JsonObject register(JsonObject b) {
        if (b.has("provider")) return oauthLogin(b);
        String email = lower(str(b, "email"));
        String password = str(b, "password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty())
            throw new ApiError(400, "email and password required");
        if (userByEmail(email) != null) throw new ApiError(409, "email already registered");
        User u = newUser();
        u.email = email;
        setPassword(u, password);
        u.language = str(b, "language");
        // Invites sent to this e-mail before it registered now become memberships.
        for (Group g : groups.values()) {
            Attender p = pending(g, email);
            if (p != null) activate(p, u);
        }
        return session(u);
    }

    JsonObject login(JsonObject b) {
        User u = userByEmail(lower(str(b, "email")));
        String password = str(b, "password");
        if (u == null || u.passwordHash == null || password == null
                || !MessageDigest.isEqual(hashPassword(password, u.salt).getBytes(), u.passwordHash.getBytes()))
            throw new ApiError(401, "wrong e-mail or password");
        if (b.has("language")) u.language = str(b, "language");
        return session(u);
    }

    /** Facebook sign-up (BodyLoginFb): a known provider+uid logs in, an unknown one registers. */
    private JsonObject oauthLogin(JsonObject b) {
        String provider = str(b, "provider"), uid = str(b, "uid");
        if (provider == null || uid == null) throw new ApiError(400, "provider and uid required");
        User u = null;
        for (User x : users.values()) if (provider.equals(x.provider) && uid.equals(x.uid)) u = x;
        if (u == null) {
            u = newUser();
            u.provider = provider;
            u.uid = uid;
        }
        return session(u);
    }

    JsonObject logout(String token) {
        sessions.remove(token);
        return new JsonObject();
    }

    JsonObject forgot(JsonObject b) {
        String email = lower(str(b, "email"));
        if (email == null) throw new ApiError(400, "email required");
        if (userByEmail(email) == null) throw new ApiError(404, "unknown email");
        resetRequests.add(email);
        return new JsonObject();
    }

    /** The path names the user by hash. */
    JsonObject resendConfirmation(String hash) {
        User u = user(hash);
        if (u.email == null) throw new ApiError(400, "user has no email");
        confirmationRequests.add(u.email);
        return new JsonObject();
    }

    void confirmEmail(String email) {
        User u = userByEmail(lower(email));
        if (u == null) throw new IllegalArgumentException("unknown email " + email);
        u.emailConfirmed = now();
    }

    void markSystem(String groupHash, String email) {
        Group g = groups.get(groupHash);
        User u = userByEmail(lower(email));
        Attender a = g == null || u == null ? null : active(g, u);
        if (a == null) throw new IllegalArgumentException("no such attender");
        a.system = true;
    }

    // ---- users

    JsonObject updateUser(User me, String hash, JsonObject b) {
        if (!me.hash.equals(user(hash).hash)) throw new ApiError(403, "not your user");
        if (b.has("username")) me.username = str(b, "username");
        if (b.has("gender")) me.gender = str(b, "gender");
        if (b.has("birthday")) me.birthday = str(b, "birthday");
        String password = str(b, "password");
        if (password != null && !password.isEmpty()) setPassword(me, password);
        if (b.has("avatar")) me.avatar = mediaRef(b.get("avatar"));
        return userJson(me);
    }

    JsonObject profile(User me, String hash) {
        User u = user(hash);
        JsonObject o = userJson(u);
        if (u != me) {
            o.addProperty("canSeeMe", String.valueOf(canSee(u, me)));
            List<String> shared = groups.values().stream()
                    .filter(g -> active(g, me) != null && active(g, u) != null)
                    .map(g -> g.hash).collect(Collectors.toList());
            if (!shared.isEmpty()) o.add("groupsAttendingTo", strings(shared));
            Group pair = pairGroupOf(me, u);
            if (pair != null) o.addProperty("pairGroup", pair.hash);
        }
        return o;
    }

    JsonObject visibleTo(User me, String hash, JsonObject b) {
        if (!me.hash.equals(hash)) throw new ApiError(403, "not your user");
        String other = str(b, "visibleTo");
        if (other == null) throw new ApiError(400, "visibleTo required");
        User u = user(other);
        if (u == me) throw new ApiError(400, "that is you");
        me.visibleTo.putIfAbsent(u.hash, now());
        JsonObject o = new JsonObject();
        o.addProperty("hash", newHash());
        o.add("user", userJson(me));
        o.add("visibleTo", userJson(u));
        o.addProperty("regDate", me.visibleTo.get(u.hash));
        o.addProperty("visible", "true");
        return o;
    }

    /** A list of {coordinates:[lat,lng], regDate}; the last one becomes lastPosition. */
    JsonObject positions(User me, String hash, JsonElement body) {
        if (!me.hash.equals(hash)) throw new ApiError(403, "not your user");
        JsonArray items = list(body);
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            if (!e.isJsonObject()) throw new ApiError(400, "position must be an object");
            JsonObject p = e.getAsJsonObject();
            String[] c = coordinates(p);
            if (c == null) throw new ApiError(400, "coordinates required");
            me.lat = c[0];
            me.lng = c[1];
            me.positionDate = str(p, "regDate") != null ? str(p, "regDate") : now();
            out.add(position(me));
        }
        JsonObject o = new JsonObject();
        o.add("data", out);
        return o;
    }

    /** Me (when I have a position) and every user whose position I may see. */
    JsonObject map(User me) {
        JsonArray data = new JsonArray();
        for (User u : users.values()) {
            if (u.lat == null || (u != me && !canSee(me, u))) continue;
            JsonObject o = userJson(u);
            o.add("lastPosition", position(u));
            List<String> via = u == me ? List.of() : groupsShowing(me, u);
            if (!via.isEmpty()) o.add("groupsAttendingTo", strings(via));
            o.addProperty("isAnonymous", String.valueOf(!via.isEmpty() && groups.get(via.get(0)).anonymous));
            data.add(o);
        }
        return data(data);
    }

    /** Whether target's position is shown to viewer: a visibleTo grant or a shared group where target is visible and viewer shows it on the map. */
    private boolean canSee(User viewer, User target) {
        return target.visibleTo.containsKey(viewer.hash) || !groupsShowing(viewer, target).isEmpty();
    }

    private List<String> groupsShowing(User viewer, User target) {
        List<String> out = new ArrayList<>();
        for (Group g : groups.values()) {
            Attender av = active(g, viewer), at = active(g, target);
            if (av != null && at != null && av.showMap && at.visible) out.add(g.hash);
        }
        return out;
    }

    // ---- groups

    JsonObject menu(User me) {
        JsonArray data = new JsonArray();
        for (Group g : groups.values()) if (active(g, me) != null) data.add(groupJson(g, me));
        return data(data);
    }

    /** Listed groups ranked by the distance of their nearest point (its own location, POIs, visible members). */
    JsonObject nearby(User me, Map<String, String> q) {
        double lat = number(q.get("lat")), lng = number(q.get("lng"));
        int n = count(q.get("n"), 5);
        Map<Group, Double> distance = new HashMap<>();
        for (Group g : groups.values()) {
            if (!listed(g)) continue;
            double best = Double.MAX_VALUE;
            for (String[] p : points(g)) best = Math.min(best, km(lat, lng, number(p[0]), number(p[1])));
            if (best != Double.MAX_VALUE) distance.put(g, best);
        }
        JsonArray data = new JsonArray();
        distance.keySet().stream().sorted(Comparator.comparing(distance::get)).limit(n)
                .forEach(g -> data.add(groupJson(g, me)));
        return data(data);
    }

    /** Listed groups whose name holds the text, ignoring case. */
    JsonObject search(User me, Map<String, String> q) {
        String s = q.getOrDefault("s", "").trim().toLowerCase(Locale.ROOT);
        int n = count(q.get("n"), 1000), page = Math.max(1, count(q.get("p"), 1));
        JsonArray data = new JsonArray();
        groups.values().stream()
                .filter(g -> listed(g) && g.name.toLowerCase(Locale.ROOT).contains(s))
                .skip((long) (page - 1) * n).limit(n).forEach(g -> data.add(groupJson(g, me)));
        return data(data);
    }

    JsonObject createGroup(User me, JsonObject b) {
        String name = str(b, "name");
        if (name == null || name.trim().isEmpty()) throw new ApiError(400, "name required");
        Group g = newGroup(me);
        applyGroup(g, b);
        join(me, g);
        return groupJson(g, me);
    }

    JsonObject editGroup(User me, String hash, JsonObject b) {
        Group g = adminGroup(me, hash);
        applyGroup(g, b);
        return groupJson(g, me);
    }

    JsonObject deleteGroup(User me, String hash) {
        Group g = adminGroup(me, hash);
        groups.remove(g.hash);
        pois.values().removeIf(p -> g.hash.equals(p.groupHash));
        return data(new JsonArray());
    }

    /** The one-to-one group between me and pairUser (made once, then found again). */
    JsonObject pairGroup(User me, JsonObject b) {
        String other = str(b, "pairUser");
        if (other == null) throw new ApiError(400, "pairUser required");
        User u = user(other);
        if (u == me) throw new ApiError(400, "that is you");
        Group g = pairGroupOf(me, u);
        if (g == null) {
            g = newGroup(me);
            String name = str(b, "name");
            g.name = name != null && !name.trim().isEmpty() ? name : u.username + ", " + me.username;
            g.pairGroup = true;
            join(me, g);
            join(u, g);
        }
        return groupJson(g, me);
    }

    private Group pairGroupOf(User a, User b) {
        for (Group g : groups.values()) if (g.pairGroup && active(g, a) != null && active(g, b) != null) return g;
        return null;
    }

    // ---- attenders

    JsonObject attenders(User me, String hash) {
        Group g = memberGroup(me, hash);
        JsonArray data = new JsonArray();
        for (Attender a : g.attenders) data.add(attenderJson(g, a));
        return data(data);
    }

    /** A list of {user: email}, or {invitation:"true", user: email} to join by an invitation. */
    JsonObject addAttenders(User me, String hash, JsonElement body) {
        Group g = group(hash);
        if (body.isJsonObject() && body.getAsJsonObject().has("invitation")) {
            join(me, g);
            JsonObject o = new JsonObject();
            o.add("group", groupRef(g));
            return o;
        }
        List<String> emails = new ArrayList<>();
        for (JsonElement e : list(body)) {
            String email = e.isJsonObject() ? lower(str(e.getAsJsonObject(), "user")) : null;
            if (email == null || !email.contains("@")) throw new ApiError(400, "not an e-mail: " + email);
            emails.add(email);
        }
        if (emails.isEmpty()) throw new ApiError(400, "no e-mails");
        if (active(g, me) == null) {
            // Not a member: only joining oneself, to a listed group or one that invited me.
            boolean self = emails.stream().allMatch(e -> e.equals(me.email));
            if (!self || !(listed(g) || pending(g, me.email) != null)) throw new ApiError(403, "not a member");
        }
        Set<Attender> done = new LinkedHashSet<>();
        for (String email : emails) {
            User u = userByEmail(email);
            Attender a = u != null ? join(u, g) : pending(g, email);
            if (a == null) {
                a = newAttender(g);
                a.email = email;
            }
            done.add(a);
        }
        JsonArray data = new JsonArray();
        for (Attender a : done) data.add(attenderJson(g, a));
        return data(data);
    }

    JsonObject setVisibility(User me, String hash, String attender, JsonObject b) {
        Group g = group(hash);
        Attender a = attender(g, attender);
        if (!me.hash.equals(a.userHash)) throw new ApiError(403, "not your attender");
        boolean visible = b.has("visible") ? "true".equals(flag(b, "visible")) : a.visible;
        boolean showMap = b.has("showMap") ? "true".equals(flag(b, "showMap")) : a.showMap;
        boolean ruled = "system".equals(g.visibility) || "systemTemporarilyVisible".equals(g.visibility);
        if (visible != a.visible && ruled && !a.system)
            throw new ApiError(403, "the group's visibility is set by its system members");
        a.visible = visible;
        a.showMap = showMap;
        JsonArray data = new JsonArray();
        data.add(groupJson(g, me));
        return data(data);
    }

    JsonObject removeAttender(User me, String hash, String attender) {
        Group g = group(hash);
        Attender a = attender(g, attender);
        if (!me.hash.equals(a.userHash) && !me.hash.equals(g.adminHash)) throw new ApiError(403, "not allowed");
        g.attenders.remove(a);
        return data(new JsonArray());
    }

    // ---- messages

    JsonObject messages(User me, String hash) {
        Group g = memberGroup(me, hash);
        JsonArray data = new JsonArray();
        for (Message m : g.messages) data.add(messageJson(g, m));
        return data(data);
    }

    JsonObject postMessage(User me, String hash, JsonObject b) {
        Group g = memberGroup(me, hash);
        if (!allowed(g.chat, active(g, me))) throw new ApiError(403, "you may not write in this group");
        Message m = new Message();
        m.text = str(b, "text");
        m.media = mediaRef(b.get("media"));
        if ((m.text == null || m.text.isEmpty()) && m.media == null) throw new ApiError(400, "text or media required");
        m.hash = newHash();
        m.userHash = me.hash;
        m.regDate = now();
        g.messages.add(m);
        return messageJson(g, m);
    }

    // ---- POIs

    /** groupAttender=me (with mine=1 my own too), mine=1 or group=hash. */
    JsonObject pois(User me, Map<String, String> q) {
        List<Poi> out;
        boolean mine = "1".equals(q.get("mine"));
        if (q.containsKey("group")) {
            Group g = memberGroup(me, q.get("group"));
            out = pois.values().stream().filter(p -> g.hash.equals(p.groupHash)).collect(Collectors.toList());
        } else if ("me".equals(q.get("groupAttender"))) {
            out = pois.values().stream().filter(p -> (mine && me.hash.equals(p.userHash))
                    || (p.groupHash != null && active(groups.get(p.groupHash), me) != null)).collect(Collectors.toList());
        } else if (mine) {
            out = pois.values().stream().filter(p -> me.hash.equals(p.userHash)).collect(Collectors.toList());
        } else {
            throw new ApiError(400, "group, groupAttender=me or mine=1 required");
        }
        JsonArray data = new JsonArray();
        for (Poi p : out) data.add(poiJson(p));
        return data(data);
    }

    JsonObject createPoi(User me, JsonObject b) {
        String name = str(b, "name");
        if (name == null || name.trim().isEmpty()) throw new ApiError(400, "name required");
        if (coordinates(b) == null) throw new ApiError(400, "loc required");
        Poi p = new Poi();
        applyPoi(me, p, b);
        p.hash = newHash();
        p.userHash = me.hash;
        p.regDate = now();
        pois.put(p.hash, p);
        return poiJson(p);
    }

    JsonObject editPoi(User me, String hash, JsonObject b) {
        Poi p = ownPoi(me, hash);
        applyPoi(me, p, b);
        return poiJson(p);
    }

    JsonObject deletePoi(User me, String hash) {
        // The admin of the place's group may remove it too (the group detail offers it).
        Group g = pois.containsKey(hash) && pois.get(hash).groupHash != null ? groups.get(pois.get(hash).groupHash) : null;
        pois.remove(g != null && me.hash.equals(g.adminHash) ? hash : ownPoi(me, hash).hash);
        return new JsonObject();
    }

    private void applyPoi(User me, Poi p, JsonObject b) {
        if (b.has("name")) p.name = str(b, "name");
        if (b.has("description")) p.description = str(b, "description");
        if (b.has("street")) p.street = str(b, "street");
        String[] c = coordinates(b);
        if (c != null) {
            p.lat = c[0];
            p.lng = c[1];
        }
        if (b.has("group")) {
            String gh = str(b, "group");
            if (gh == null || gh.isEmpty()) {
                p.groupHash = null;
            } else {
                Group g = memberGroup(me, gh);
                if (!allowed(g.pois, active(g, me))) throw new ApiError(403, "you may not add places to this group");
                p.groupHash = g.hash;
            }
        }
        if (b.has("avatar")) p.avatar = mediaRef(b.get("avatar"));
    }

    private Poi ownPoi(User me, String hash) {
        Poi p = pois.get(hash);
        if (p == null) throw new ApiError(404, "unknown poi");
        if (!me.hash.equals(p.userHash)) throw new ApiError(403, "not your poi");
        return p;
    }

    // ---- media

    JsonObject upload(String type, byte[] bytes) {
        Media m = new Media(newHash(), type, bytes);
        media.put(m.hash, m);
        return mediaJson(m);
    }

    Media media(String hash) {
        return media.get(hash);
    }

    /** A media reference in a body: its hash, or an object with a hash; "" or null means none. */
    private Media mediaRef(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        String hash = e.isJsonObject() ? str(e.getAsJsonObject(), "hash") : e.getAsString();
        if (hash == null || hash.isEmpty()) return null;
        Media m = media.get(hash);
        if (m == null) throw new ApiError(400, "unknown media " + hash);
        return m;
    }

    // ---- JSON views

    private JsonObject session(User u) {
        String token = newHash() + newHash();
        sessions.put(token, u.hash);
        JsonObject o = new JsonObject();
        o.addProperty("encode", token);
        o.add("user", userJson(u));
        return o;
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("hash", u.hash);
        o.addProperty("email", u.email);
        o.addProperty("username", u.username);
        o.addProperty("gender", u.gender);
        o.addProperty("birthday", u.birthday);
        o.addProperty("language", u.language);
        o.addProperty("regDate", u.regDate);
        o.addProperty("emailConfirmed", u.emailConfirmed);
        // No call of the app hides a user everywhere or makes it join hidden.
        o.addProperty("visible", "true");
        o.addProperty("startVisible", "true");
        if (u.avatar != null) o.add("avatar", mediaJson(u.avatar));
        if (u.uid != null) {
            JsonObject oauth = new JsonObject();
            oauth.addProperty("provider", u.provider);
            oauth.addProperty("uid", u.uid);
            o.add("oauth", oauth);
        }
        return o;
    }

    private JsonObject position(User u) {
        JsonObject p = new JsonObject();
        p.add("coordinates", strings(List.of(u.lat, u.lng)));
        p.addProperty("regDate", u.positionDate);
        return p;
    }

    private JsonObject groupRef(Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("hash", g.hash);
        o.addProperty("name", g.name);
        return o;
    }

    /** A group with the requester's own fields (menu row) when the requester attends it. */
    private JsonObject groupJson(Group g, User me) {
        JsonObject o = groupRef(g);
        if (users.containsKey(g.adminHash)) o.add("admin", userJson(users.get(g.adminHash)));
        o.addProperty("regDate", g.regDate);
        o.addProperty("visibleRequired", g.visibleRequired);
        o.addProperty("anonymous", g.anonymous);
        o.addProperty("public", g.isPublic);
        o.addProperty("searchable", g.searchable);
        o.addProperty("pairGroup", g.pairGroup);
        o.addProperty("visibility", g.visibility);
        o.addProperty("visibilityDeltaTime", g.visibilityDeltaTime);
        o.addProperty("chat", g.chat);
        o.addProperty("pois", g.pois);
        if (g.avatar != null) o.add("avatar", mediaJson(g.avatar));
        if (!g.messages.isEmpty()) o.addProperty("lastMessageDate", g.messages.get(g.messages.size() - 1).regDate);
        Attender a = active(g, me);
        if (a != null) {
            o.addProperty("attenderHash", a.hash);
            o.addProperty("attenderRegDate", a.regDate);
            o.addProperty("iamVisible", a.visible);
            o.addProperty("isShowedInMap", a.showMap);
            o.addProperty("isSystem", a.system);
            o.addProperty("canICreateMessage", allowed(g.chat, a));
            o.addProperty("canICreatePOI", allowed(g.pois, a));
        }
        return o;
    }

    private JsonObject attenderJson(Group g, Attender a) {
        JsonObject o = new JsonObject();
        o.addProperty("hash", a.hash);
        if (a.userHash != null) o.add("user", userJson(users.get(a.userHash)));
        o.addProperty("email", a.email);
        o.add("group", groupRef(g));
        o.addProperty("visible", a.visible);
        o.addProperty("showMap", a.showMap);
        o.addProperty("isAdmin", a.userHash != null && a.userHash.equals(g.adminHash));
        o.addProperty("isSystem", a.system);
        o.addProperty("chat", true);
        o.addProperty("regDate", a.regDate);
        return o;
    }

    private JsonObject messageJson(Group g, Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("hash", m.hash);
        o.addProperty("regDate", m.regDate);
        o.addProperty("text", m.text);
        o.add("user", userJson(users.get(m.userHash)));
        o.add("group", groupRef(g));
        if (m.media != null) o.add("media", mediaJson(m.media));
        return o;
    }

    private JsonObject poiJson(Poi p) {
        JsonObject o = new JsonObject();
        o.addProperty("hash", p.hash);
        o.addProperty("name", p.name);
        o.addProperty("description", p.description);
        o.addProperty("street", p.street);
        o.add("loc", strings(List.of(p.lat, p.lng)));
        if (p.groupHash != null) o.add("group", groupRef(groups.get(p.groupHash)));
        o.add("user", userJson(users.get(p.userHash)));
        if (p.avatar != null) o.add("avatar", mediaJson(p.avatar));
        o.addProperty("regDate", p.regDate);
        return o;
    }

    private JsonObject mediaJson(Media m) {
        String url = mediaUrl + m.hash;
        JsonObject t = new JsonObject();
        t.addProperty("medium", url);
        t.addProperty("large", url);
        JsonObject o = new JsonObject();
        o.addProperty("hash", m.hash);
        o.addProperty("original", url);
        o.add("thumbnails", t);
        return o;
    }

    // ---- helpers

    private User newUser() {
        User u = new User();
        u.hash = newHash();
        u.regDate = now();
        users.put(u.hash, u);
        return u;
    }

    private Group newGroup(User admin) {
        Group g = new Group();
        g.hash = newHash();
        g.adminHash = admin.hash;
        g.regDate = now();
        groups.put(g.hash, g);
        return g;
    }

    private Attender newAttender(Group g) {
        Attender a = new Attender();
        a.hash = newHash();
        a.regDate = now();
        g.attenders.add(a);
        return a;
    }

    /** Makes u an attender of g (taking up a pending invite to u's e-mail); no-op for a member. */
    private Attender join(User u, Group g) {
        Attender a = active(g, u);
        if (a != null) return a;
        a = u.email == null ? null : pending(g, u.email);
        return activate(a != null ? a : newAttender(g), u);
    }

    private Attender activate(Attender a, User u) {
        a.userHash = u.hash;
        a.email = u.email;
        a.visible = true;
        return a;
    }

    private void applyGroup(Group g, JsonObject b) {
        String name = str(b, "name");
        if (name != null && !name.trim().isEmpty()) g.name = name.trim();
        if (b.has("visibleRequired")) g.visibleRequired = "true".equals(flag(b, "visibleRequired"));
        if (b.has("anonymous")) g.anonymous = "true".equals(flag(b, "anonymous"));
        if (b.has("public")) g.isPublic = "true".equals(flag(b, "public"));
        if (b.has("searchable")) g.searchable = "true".equals(flag(b, "searchable"));
        if (b.has("visibility")) g.visibility = emptyToNull(str(b, "visibility"));
        if (b.has("chat")) g.chat = emptyToNull(str(b, "chat"));
        if (b.has("pois")) g.pois = emptyToNull(str(b, "pois"));
        if (b.has("visibilityDeltaTime")) g.visibilityDeltaTime = (int) number(str(b, "visibilityDeltaTime"));
        if (b.has("avatar")) g.avatar = mediaRef(b.get("avatar"));
        String[] c = coordinates(b);
        if (c != null) {
            g.lat = c[0];
            g.lng = c[1];
        }
    }

    private static boolean listed(Group g) {
        return (g.isPublic || g.searchable) && !g.pairGroup;
    }

    private List<String[]> points(Group g) {
        List<String[]> out = new ArrayList<>();
        if (g.lat != null) out.add(new String[]{g.lat, g.lng});
        for (Poi p : pois.values()) if (g.hash.equals(p.groupHash)) out.add(new String[]{p.lat, p.lng});
        for (Attender a : g.attenders) {
            User u = a.userHash == null ? null : users.get(a.userHash);
            if (u != null && a.visible && u.lat != null) out.add(new String[]{u.lat, u.lng});
        }
        return out;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** A group's chat or POI policy: null (anyone), "nobody" or "system" (system attenders only). */
    private static boolean allowed(String policy, Attender a) {
        return policy == null || !"nobody".equals(policy) && (!"system".equals(policy) || a.system);
    }

    private static Attender active(Group g, User u) {
        if (g == null || u == null) return null;
        for (Attender a : g.attenders) if (u.hash.equals(a.userHash)) return a;
        return null;
    }

    private static Attender pending(Group g, String email) {
        for (Attender a : g.attenders) if (a.userHash == null && a.email.equals(email)) return a;
        return null;
    }

    private static Attender attender(Group g, String hash) {
        for (Attender a : g.attenders) if (a.hash.equals(hash)) return a;
        throw new ApiError(404, "unknown attender");
    }

    private User user(String hash) {
        User u = hash == null ? null : users.get(hash);
        if (u == null) throw new ApiError(404, "unknown user");
        return u;
    }

    private User userByEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equals(email)) return u;
        return null;
    }

    private Group group(String hash) {
        Group g = groups.get(hash);
        if (g == null) throw new ApiError(404, "unknown group");
        return g;
    }

    private Group memberGroup(User me, String hash) {
        Group g = group(hash);
        if (active(g, me) == null) throw new ApiError(403, "not a member");
        return g;
    }

    private Group adminGroup(User me, String hash) {
        Group g = group(hash);
        if (!me.hash.equals(g.adminHash)) throw new ApiError(403, "only the admin may do this");
        return g;
    }

    private void setPassword(User u, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        u.salt = hex(salt);
        u.passwordHash = hashPassword(password, u.salt);
    }

    private static String hashPassword(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 10000, 256);
            return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** [lat, lng] as strings from coordinates/loc arrays or lat+lng; null when absent. */
    private static String[] coordinates(JsonObject o) {
        String lat = null, lng = null;
        for (String k : new String[]{"coordinates", "loc"}) {
            if (lat == null && o.has(k) && o.get(k).isJsonArray() && o.getAsJsonArray(k).size() >= 2) {
                lat = o.getAsJsonArray(k).get(0).getAsString();
                lng = o.getAsJsonArray(k).get(1).getAsString();
            }
        }
        if (lat == null) {
            lat = str(o, "lat");
            lng = str(o, "lng");
        }
        if (lat == null || lng == null) return null;
        number(lat);
        number(lng);
        return new String[]{lat.trim(), lng.trim()};
    }

    /** A body that is a JSON array (any other body reads as an empty one). */
    private static JsonArray list(JsonElement body) {
        return body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject data(JsonArray data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private static JsonArray strings(List<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    /** The first of the keys present as a string (JSON strings, numbers and booleans alike). */
    static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonPrimitive()) return e.getAsString();
        }
        return null;
    }

    private static String flag(JsonObject o, String key) {
        return String.valueOf(Boolean.parseBoolean(str(o, key)));
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            throw new ApiError(400, "not a number: " + s);
        }
    }

    private static int count(String s, int dflt) {
        return s == null || s.isEmpty() ? dflt : (int) number(s);
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private String newHash() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static String now() {
        return DATE.format(Instant.now());
    }
}
