/*
 * Stand-in for the app's REST backend: a small in-memory HTTP server (the JDK's HttpServer and
 * Gson) that answers every call the app makes, on 127.0.0.1. It checks the x-api-key and
 * x-access-token headers, routes each call to Store, answers 200 with a JSON object on success
 * and 4xx with {"error": ...} otherwise, takes the multipart image upload and serves the stored
 * images without auth. Start it with start(port), or alone with main.
 */
package com.welmeria.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RestServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "rest-server");
        t.setDaemon(true);
        return t;
    });
    private final Store store;

    private RestServer(HttpServer server) {
        this.server = server;
        this.store = new Store("http://localhost:" + server.getAddress().getPort() + "/media/");
    }

    /** Starts a server with empty state on 127.0.0.1:port. */
    public static RestServer start(int port) {
        try {
            RestServer s = new RestServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
            s.server.createContext("/", s::handle);
            s.server.setExecutor(s.executor);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8321;
        start(port);
        System.out.println("REST server ready on http://localhost:" + port + "/");
        Thread.currentThread().join();
    }

    /** E-mails that asked for a password reset (FORGOT), in order. */
    public List<String> resetRequests() {
        synchronized (store) {
            return new ArrayList<>(store.resetRequests);
        }
    }

    /** E-mails a confirmation mail was sent again to (account/resendConfirmationEmail), in order. */
    public List<String> confirmationRequests() {
        synchronized (store) {
            return new ArrayList<>(store.confirmationRequests);
        }
    }

    /** What following the confirmation mail's link does: the user's e-mail counts as confirmed. */
    public void confirmEmail(String email) {
        synchronized (store) {
            store.confirmEmail(email);
        }
    }

    /** Makes that user a system attender of the group (set by the operator; no call of the app does it). */
    public void markSystem(String groupHash, String email) {
        synchronized (store) {
            store.markSystem(groupHash, email);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            List<String> path = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) if (!s.isEmpty()) path.add(decode(s));
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.size() == 2 && path.get(0).equals("media")) {
                serveMedia(ex, path.get(1));
                return;
            }
            JsonObject result;
            synchronized (store) {
                result = route(ex, method, path, query, body);
            }
            send(ex, 200, result);
        } catch (Store.ApiError e) {
            send(ex, e.status, error(e.getMessage()));
        } catch (IllegalStateException | UnsupportedOperationException e) {
            send(ex, 400, error("unexpected body shape: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, error(String.valueOf(e)));
        }
    }

    private JsonObject route(HttpExchange ex, String method, List<String> path, Map<String, String> query, byte[] body) {
        boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT"), delete = method.equals("DELETE");
        if (post && is(path, "apikeys")) return store.createApiKey(object(body));
        if (!store.knownKey(ex.getRequestHeaders().getFirst("x-api-key"))) throw new Store.ApiError(401, "unknown x-api-key");
        if (post && is(path, "users")) return store.register(object(body));
        if (post && is(path, "account/login")) return store.login(object(body));
        if (post && is(path, "account/forgotPassword")) return store.forgot(object(body));

        String token = ex.getRequestHeaders().getFirst("x-access-token");
        Store.User me = store.userForToken(token);
        if (me == null) throw new Store.ApiError(401, "unknown x-access-token");
        String id = path.size() > 1 ? path.get(1) : null;
        if (delete && is(path, "account/login")) return store.logout(token);
        if (put && is(path, "account/resendConfirmationEmail/*")) return store.resendConfirmation(path.get(2));

        if (get && is(path, "users")) return store.map(me);
        if (put && is(path, "users/*")) return store.updateUser(me, id, object(body));
        if (get && is(path, "users/*/profile")) return store.profile(me, id);
        if (post && is(path, "users/*/visibleto")) return store.visibleTo(me, id, object(body));
        if (post && is(path, "users/*/positions")) return store.positions(me, id, json(body));

        if (get && is(path, "groups")) {
            if (query.containsKey("attender")) return store.menu(me);
            if (query.containsKey("lat")) return store.nearby(me, query);
            if (query.containsKey("s")) return store.search(me, query);
            throw new Store.ApiError(400, "attender=me, lat/lng or s required");
        }
        if (post && is(path, "groups")) {
            JsonObject b = object(body);
            return b.has("pairUser") ? store.pairGroup(me, b) : store.createGroup(me, b);
        }
        if (put && is(path, "groups/*")) return store.editGroup(me, id, object(body));
        if (delete && is(path, "groups/*")) return store.deleteGroup(me, id);
        if (get && is(path, "groups/*/attenders")) return store.attenders(me, id);
        if (post && is(path, "groups/*/attenders")) return store.addAttenders(me, id, json(body));
        if (put && is(path, "groups/*/attenders/*")) return store.setVisibility(me, id, path.get(3), object(body));
        if (delete && is(path, "groups/*/attenders/*")) return store.removeAttender(me, id, path.get(3));
        if (get && is(path, "groups/*/messages")) return store.messages(me, id);
        if (post && is(path, "groups/*/messages")) return store.postMessage(me, id, object(body));

        if (get && is(path, "pois")) return store.pois(me, query);
        if (post && is(path, "pois")) return store.createPoi(me, object(body));
        if (put && is(path, "pois/*")) return store.editPoi(me, id, object(body));
        if (delete && is(path, "pois/*")) return store.deletePoi(me, id);

        if (post && is(path, "media")) return upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
        throw new Store.ApiError(404, "no such call: " + method + " /" + String.join("/", path));
    }

    private static boolean is(List<String> path, String pattern) {
        String[] p = pattern.split("/");
        if (p.length != path.size()) return false;
        for (int i = 0; i < p.length; i++) if (!p[i].equals("*") && !p[i].equals(path.get(i))) return false;
        return true;
    }

    /** The multipart upload of ConnectionImage: the part named "file" is stored. */
    private JsonObject upload(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) throw new Store.ApiError(400, "multipart/form-data with a boundary required");
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length - 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) {
                String type = "application/octet-stream";
                for (String line : headers.split("\r\n"))
                    if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
                if (type.equals("image/jpg")) type = "image/jpeg";
                return store.upload(type, Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            pos = next + 2;
        }
        throw new Store.ApiError(400, "no part named file");
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) if (data[i + j] != target[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void serveMedia(HttpExchange ex, String hash) throws IOException {
        Store.Media m;
        synchronized (store) {
            m = store.media(hash);
        }
        if (m == null) {
            send(ex, 404, error("unknown media"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", m.type);
        ex.sendResponseHeaders(200, m.bytes.length);
        ex.getResponseBody().write(m.bytes);
        ex.close();
    }

    /** The query's name=value pairs, split at "&" and each part URL-decoded. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            q.putIfAbsent(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return q;
    }

    /** %XX escapes and raw bytes (the request line is read as ISO-8859-1) read back as UTF-8. */
    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 256) {
                out.write(c);
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static JsonElement json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return JsonNull.INSTANCE;
        try {
            return JsonParser.parseString(s);
        } catch (JsonParseException e) {
            throw new Store.ApiError(400, "body is not JSON");
        }
    }

    /** The body as an object; an empty or non-object body reads as {} (the app sends some calls empty). */
    private static JsonObject object(byte[] body) {
        JsonElement e = json(body);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
