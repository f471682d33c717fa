// Stand-in for the app's backend, which can't be had: a small HTTP server for the tests and the
// start. Its state lives in memory, loaded from a JSON data file (buildings, users, user requests
// and whatever each area adds), and every route does its work on that state. Each area registers
// its routes from a small *Routes class, one line in the constructor below.
package com.garberen.standin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private final JsonObject data;
    private final Billing billing = new Billing();
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private int lastId;

    private StandInServer(JsonObject data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        AuthRoutes.register(this);
        UserRoutes.register(this);
        TilesRoutes.register(this);
        SurveyRoutes.register(this);
        DealsRoutes.register(this);
        SettingsRoutes.register(this);
        PetsRoutes.register(this);
        ReservationsRoutes.register(this);
        MoveInRoutes.register(this);
        MaintenanceRoutes.register(this);
        EventsRoutes.register(this);
        MessagesRoutes.register(this);
        LeaseRoutes.register(this);
        HomeRoutes.register(this);
    }

    public static StandInServer start(String dataJson, int port) {
        try {
            StandInServer server = new StandInServer(JsonParser.parseString(dataJson).getAsJsonObject(), port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static StandInServer start(File dataFile, int port) {
        try {
            return start(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Serves the data file args[0] on port args[1] (default: a free one) until killed. */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: StandInServer DATA_FILE [PORT]");
            System.exit(2);
        }
        StandInServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The live state; routes and tests read and change it directly. */
    public JsonObject data() {
        return data;
    }

    public Billing billing() {
        return billing;
    }

    /** Adds a route; the pattern is relative to the base URL, and its {name} segments are path params. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** The named collection of the data, created empty when missing. */
    public JsonArray list(String name) {
        if (!data.has(name) || !data.get(name).isJsonArray()) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    /** The record of the collection with that id, or null. */
    public JsonObject find(String collection, String id) {
        if (id == null) return null;
        for (JsonElement e : list(collection)) {
            if (e.isJsonObject() && id.equals(string(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        }
        return null;
    }

    /** A fresh id for the collection: the prefix and a number never handed out before nor in use. */
    public synchronized String newId(String collection, String prefix) {
        do lastId++; while (find(collection, prefix + lastId) != null);
        return prefix + lastId;
    }

    /** The user whose "tokens" list holds the token, or null. */
    public JsonObject userByToken(String token) {
        if (token == null) return null;
        for (JsonElement e : list("users")) {
            JsonElement tokens = e.getAsJsonObject().get("tokens");
            if (tokens != null && tokens.isJsonArray()) {
                for (JsonElement t : tokens.getAsJsonArray()) if (token.equals(t.getAsString())) return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The member as text, or null when missing or JSON null. */
    public static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Route best = null; // of the routes that match, the one with the fewest {params}
            for (Route r : routes) {
                if (r.matches(exchange.getRequestMethod(), path) && (best == null || r.params < best.params)) best = r;
            }
            if (best == null) {
                reply = Reply.error(404, "Not found");
            } else {
                Request request = new Request(this, exchange, path, best.pathParams(path));
                synchronized (data) {
                    reply = best.handler.handle(request);
                }
                if (reply == null) reply = Reply.error(500, "No reply from " + path);
            }
        } catch (Exception e) {
            reply = Reply.error(500, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    @FunctionalInterface
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;
        final int params;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.replaceAll("^/+|/+$", "").split("/");
            this.handler = handler;
            int n = 0;
            for (String s : segments) if (s.startsWith("{")) n++;
            this.params = n;
        }

        boolean matches(String method, String path) {
            String[] parts = path.split("/");
            if (!this.method.equalsIgnoreCase(method) || parts.length != segments.length) return false;
            for (int i = 0; i < parts.length; i++) {
                if (!segments[i].startsWith("{") && !segments[i].equals(parts[i])) return false;
            }
            return true;
        }

        Map<String, String> pathParams(String path) {
            String[] parts = path.split("/");
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (segments[i].startsWith("{")) params.put(segments[i].substring(1, segments[i].length() - 1), parts[i]);
            }
            return params;
        }
    }

    /** One HTTP request, its body read in full. */
    public static final class Request {
        private final StandInServer server;
        private final HttpExchange exchange;
        private final String path;
        private final Map<String, String> pathParams;
        private final Map<String, String> query;
        private final byte[] body;
        private Map<String, String> form;
        private Map<String, byte[]> files;

        Request(StandInServer server, HttpExchange exchange, String path, Map<String, String> pathParams) throws IOException {
            this.server = server;
            this.exchange = exchange;
            this.path = path;
            this.pathParams = pathParams;
            this.query = decodeForm(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            this.body = out.toByteArray();
        }

        public String method() { return exchange.getRequestMethod(); }

        /** The path relative to the base URL, as "api/users/current". */
        public String path() { return path; }

        public String param(String name) { return pathParams.get(name); }

        public Map<String, String> params() { return pathParams; }

        public String query(String name) { return query.get(name); }

        public Map<String, String> query() { return query; }

        public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

        public String text() { return new String(body, StandardCharsets.UTF_8); }

        /** The raw body, as an uploaded file is sent. */
        public byte[] bytes() { return body; }

        /** The JSON body; an empty object when there is no body. */
        public JsonObject json() {
            String text = text().trim();
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }

        /** A form field (url-encoded body, or a text part of a multipart body). */
        public String form(String name) { return form().get(name); }

        public Map<String, String> form() {
            if (form == null) parseForm();
            return form;
        }

        /** The bytes of a multipart file part, or null. */
        public byte[] file(String name) {
            if (form == null) parseForm();
            return files.get(name);
        }

        /** The user whose token is in the X-Mobile-Doorman-Token header, or null. */
        public JsonObject currentUser() { return server.userByToken(header("X-Mobile-Doorman-Token")); }

        private void parseForm() {
            form = new HashMap<>();
            files = new HashMap<>();
            String type = header("Content-Type") == null ? "" : header("Content-Type");
            if (type.startsWith("application/x-www-form-urlencoded")) {
                form.putAll(decodeForm(text()));
            } else if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
                String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
                // ISO-8859-1 maps bytes to chars one to one, so file parts keep their bytes.
                String all = new String(body, StandardCharsets.ISO_8859_1);
                for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
                    int split = part.indexOf("\r\n\r\n");
                    if (split < 0) continue;
                    String head = part.substring(0, split);
                    String content = part.substring(split + 4);
                    if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                    String name = headerValue(head, "name");
                    String fileName = headerValue(head, "filename");
                    if (name == null) continue;
                    byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                    if (fileName != null) files.put(name, bytes);
                    else form.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static String headerValue(String head, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static Map<String, String> decodeForm(String text) {
            Map<String, String> fields = new HashMap<>();
            if (text == null || text.isEmpty()) return fields;
            try {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return fields;
        }
    }

    /** One HTTP answer. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        private Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        public static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body));
        }

        /** Any object through Gson, its field names in snake_case. */
        public static Reply json(int status, Object body) {
            return json(status, GSON.toJsonTree(body));
        }

        public static Reply html(int status, String body) {
            return new Reply(status, "text/html; charset=utf-8", body);
        }

        /** {"success": false, "message": message} */
        public static Reply error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("success", false);
            body.addProperty("message", message);
            return json(status, body);
        }
    }
}
