// A stand-in for the app's backend (REST API, GraphQL, chat server, file share and CDN), which can't be had:
// a small HTTP server on loopback whose answers are computed from its state. The state starts from a
// data file (stubs/data/app.json, one app) and changes as the app's calls arrive.
package de.lorvenix.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Endpoints (base http://127.0.0.1:8089):
 * <pre>
 * GET  /api/apps/{appId}/spec                                   ProjectSpecification
 * GET  /api/apps/{appId}/devices/{deviceId}                     DeviceInfo (registers the device on its first call)
 * POST /api/apps/{appId}/devices/{deviceId}/activate/{type}/{id} activates the components bound to id (a beacon)
 * POST /api/apps/{appId}/devices/{deviceId}/pushToken           form field token
 * POST /api/apps/{appId}/devices/{deviceId}/profile             UserProfile {activationCode}: adds the device to that profile
 * GET  /api/apps/{appId}/adminLogin                             Basic user:password of a user of the app
 * GET  /api/apps/{appId}/beacons | /badges
 * GET  /api/components/{type}?componentId=&appId=&deviceId=      DeviceInfo, or the content of a component (ListComponent ...)
 * GET  /api/components/{name}/application | profile | resourceUpload
 * POST /api/upload                                              multipart: file + form fields, kept (404 for an unknown componentRef)
 * GET  /chat/unreadCount/{appId}                                Basic connectToken:deviceId
 * POST /graphql                                                 Bearer token; whoami, currentProjectSpecification, AssignAdminDevice, createTemporaryUser
 * POST /fileshare/upload, GET /fileshare/files/{id}
 * GET  /cdn/...png                                              a plain square PNG, colour from the name
 * GET  /pages/{name}                                            the data file's pages
 * GET  /state | /devices | /uploads | /requests                 dumps; POST /state/{key} replaces that part of the state
 * </pre>
 * "{server}" in the data file stands for this server's address as the client called it.
 */
public class BackendServer {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static ExecutorService executor;
    private static JsonObject state;
    private static Path fileDir;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data/app.json");
        start(port, data);
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/ with " + data + ", files in " + fileDir);
    }

    public static synchronized void start(int port, Path dataFile) throws IOException {
        state = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        state.add("uploads", new JsonArray());
        state.add("fileShare", new JsonArray());
        fileDir = Files.createTempDirectory("backend-stand-in");
        requests.clear();
        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BackendServer::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The live state (tests may read or change it). */
    public static JsonObject state() {
        return state;
    }

    /** How often a path was asked for since start. */
    public static int requestCount(String path) {
        return requests.getOrDefault(path, 0);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private record Reply(int status, String type, byte[] body) {}

    private record Part(String fileName, String contentType, byte[] data) {}

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.merge(path, 1, Integer::sum);
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (BackendServer.class) {
                reply = route(ex, ex.getRequestMethod(), path, body);
            }
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        byte[] out = reply.body;
        if (!reply.type.startsWith("image") && !reply.type.startsWith("application/octet")) {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            out = new String(out, StandardCharsets.UTF_8).replace("{server}", base).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Reply json(int status, JsonElement json) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(JsonElement json) {
        return json(200, json);
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return json(status, o);
    }

    /** Path segments after matching pattern's "*" segments, or null when the path does not match. */
    private static String[] match(String pattern, String path) {
        String[] p = pattern.substring(1).split("/"), s = path.substring(1).split("/", -1);
        if (p.length != s.length) return null;
        String[] captured = new String[p.length];
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("*")) captured[n++] = s[i];
            else if (!p[i].equals(s[i])) return null;
        }
        return Arrays.copyOf(captured, n);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /** user and password of a Basic Authorization header, or null. */
    private static String[] basic(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        return decoded.contains(":") ? decoded.split(":", 2) : null;
    }

    private static Map<String, Part> multipart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>(); // in the order the client sent them
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (next < 0) break;
            int headersFrom = start + delimiter.length + 2; // after CRLF
            int dataFrom = indexOf(body, headerEnd, headersFrom) + 4;
            String headers = new String(body, headersFrom, dataFrom - 4 - headersFrom, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, dataFrom, next - 2); // before CRLF
            String name = headerParam(headers, "name"), fileName = headerParam(headers, "filename");
            String contentType = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) contentType = line.substring(13).trim();
            }
            parts.put(name, new Part(fileName, contentType, data));
            start = next;
        }
        return parts;
    }

    private static String headerParam(String headers, String param) {
        int i = headers.indexOf("; " + param + "=\"");
        if (i < 0) return null;
        int from = i + param.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] png(String name) throws IOException {
        int rgb = name.hashCode() & 0xFFFFFF;
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- routes

    private static Reply route(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        String[] m;
        boolean get = method.equals("GET"), post = method.equals("POST");
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());

        // dumps and state changes for tests and runs
        if (get && path.equals("/state")) return json(state);
        if (get && path.equals("/devices")) return json(state.get("devices"));
        if (get && path.equals("/uploads")) return json(state.get("uploads"));
        if (get && path.equals("/requests")) return json(GSON.toJsonTree(requests));
        if (post && (m = match("/state/*", path)) != null) {
            state.add(m[0], JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
            return json(state.get(m[0]));
        }

        if (get && path.startsWith("/cdn/") && path.endsWith(".png")) return new Reply(200, "image/png", png(path));
        if (get && (m = match("/pages/*", path)) != null && state.getAsJsonObject("pages").has(m[0])) {
            return new Reply(200, "text/html; charset=utf-8", state.getAsJsonObject("pages").get(m[0]).getAsString().getBytes(StandardCharsets.UTF_8));
        }
        if (post && path.equals("/graphql")) return graphql(ex, body);
        if (post && path.equals("/fileshare/upload")) return fileShareUpload(ex, body);
        if (get && (m = match("/fileshare/files/*", path)) != null) {
            for (JsonElement f : state.getAsJsonArray("fileShare")) {
                if (f.getAsJsonObject().get("id").getAsString().equals(m[0])) {
                    return new Reply(200, "application/octet-stream", Files.readAllBytes(Paths.get(f.getAsJsonObject().get("path").getAsString())));
                }
            }
            return error(404, "Datei unbekannt");
        }
        if (get && (m = match("/chat/unreadCount/*", path)) != null) {
            String[] cred = basic(ex);
            JsonObject device = cred == null ? null : state.getAsJsonObject("devices").getAsJsonObject(cred[1]);
            if (device == null || !device.get("connectToken").getAsString().equals(cred[0])) return error(401, "Nicht angemeldet");
            JsonObject o = new JsonObject();
            o.add("response", state.get("chatUnread"));
            return json(o);
        }
        if (post && path.equals("/api/upload")) return upload(ex, body);

        if (get && (m = match("/api/components/*", path)) != null) {
            if (!appId().equals(query.get("appId"))) return error(404, "Unbekannte App " + query.get("appId"));
            if (m[0].equals("DeviceInfo")) return json(deviceInfo(device(query.get("deviceId"))));
            JsonObject c = component(query.get("componentId"));
            if (c == null || !c.has("content")) return error(404, "Komponente unbekannt");
            return json(c.get("content"));
        }
        if (get && (m = match("/api/components/*/*", path)) != null) {
            JsonObject c = component(m[0]);
            String type = Map.of("application", "Application", "profile", "Profile", "resourceUpload", "ResourceUpload").get(m[1]);
            if (c == null || !c.get("type").getAsString().equals(type)) return error(404, "Komponente unbekannt");
            JsonObject content = c.getAsJsonObject("content").deepCopy();
            if (type.equals("Profile")) content.add("userProfile", profile(content.remove("profile").getAsString()));
            return json(content);
        }

        if (!path.startsWith("/api/apps/")) return error(404, "Unbekannter Pfad " + path);
        String appId = path.split("/")[3];
        if (!appId.equals(appId())) return error(404, "Unbekannte App " + appId);

        if (get && match("/api/apps/*/spec", path) != null) {
            JsonObject spec = state.getAsJsonObject("spec").deepCopy();
            JsonArray refs = new JsonArray();
            for (JsonElement c : state.getAsJsonArray("components")) refs.add(reference(c.getAsJsonObject()));
            spec.add("components", refs);
            return json(spec);
        }
        if (get && match("/api/apps/*/beacons", path) != null) return json(state.get("beacons"));
        if (get && match("/api/apps/*/badges", path) != null) {
            JsonObject badges = state.getAsJsonObject("badges").deepCopy();
            int total = 0;
            for (Map.Entry<String, JsonElement> e : badges.entrySet()) total += e.getValue().getAsInt();
            badges.addProperty("totalCount", total);
            return json(badges);
        }
        if (get && match("/api/apps/*/adminLogin", path) != null) {
            String[] cred = basic(ex);
            for (JsonElement u : state.getAsJsonArray("users")) {
                JsonObject user = u.getAsJsonObject();
                if (cred != null && user.get("username").getAsString().equals(cred[0]) && user.get("password").getAsString().equals(cred[1])
                        && user.get("currentAppId").getAsString().equals(appId)) {
                    JsonObject info = new JsonObject();
                    info.addProperty("adminDevice", true);
                    JsonArray refs = new JsonArray();
                    for (JsonElement c : state.getAsJsonArray("components")) refs.add(reference(c.getAsJsonObject()));
                    info.add("components", refs);
                    return json(info);
                }
            }
            return error(401, "Anmeldung fehlgeschlagen");
        }

        if ((m = match("/api/apps/*/devices/*", path)) != null) return json(deviceInfo(device(m[1])));
        if (post && (m = match("/api/apps/*/devices/*/activate/*/*", path)) != null) {
            JsonObject device = device(m[1]);
            JsonArray activated = new JsonArray();
            for (JsonElement e : state.getAsJsonArray("components")) {
                JsonObject c = e.getAsJsonObject();
                if (c.has("activatedBy") && c.getAsJsonArray("activatedBy").contains(new JsonPrimitive(m[3]))) {
                    activated.add(c.get("name"));
                    if (!device.getAsJsonArray("activated").contains(c.get("name"))) device.getAsJsonArray("activated").add(c.get("name"));
                }
            }
            JsonObject response = new JsonObject();
            response.addProperty("success", activated.size() > 0);
            response.add("deviceInfo", deviceInfo(device));
            response.add("activatedComponents", activated);
            return json(response);
        }
        if (post && (m = match("/api/apps/*/devices/*/pushToken", path)) != null) {
            JsonObject device = device(m[1]);
            device.addProperty("pushToken", form(new String(body, StandardCharsets.UTF_8)).get("token"));
            return json(deviceInfo(device));
        }
        if (post && (m = match("/api/apps/*/devices/*/profile", path)) != null) {
            String code = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("activationCode").getAsString();
            JsonObject profile = profile(code);
            if (profile == null) return error(404, "Der Aktivierungscode ist ungültig.");
            device(m[1]);
            JsonArray deviceIds = profile.getAsJsonArray("deviceIds");
            if (!deviceIds.contains(new JsonPrimitive(m[1]))) deviceIds.add(m[1]);
            return json(profile);
        }
        return error(404, "Unbekannter Pfad " + path);
    }

    // ---------------------------------------------------------------- state

    private static String appId() {
        return state.getAsJsonObject("spec").get("name").getAsString();
    }

    private static JsonObject component(String name) {
        for (JsonElement c : state.getAsJsonArray("components")) {
            JsonObject o = c.getAsJsonObject();
            if (o.get("name").getAsString().equals(name) || (o.has("ref") && o.get("ref").getAsString().equals(name))) return o;
        }
        return null;
    }

    /** The ComponentReference of a component: what the app's lists hold of it. */
    private static JsonObject reference(JsonObject c) {
        JsonObject ref = new JsonObject();
        for (String key : new String[]{"name", "ref", "type", "state", "title", "icon", "iconSet"}) {
            if (c.has(key)) ref.add(key, c.get(key));
        }
        return ref;
    }

    private static JsonObject profile(String activationCode) {
        for (JsonElement p : state.getAsJsonArray("profiles")) {
            if (p.getAsJsonObject().get("activationCode").getAsString().equals(activationCode)) return p.getAsJsonObject();
        }
        return null;
    }

    /** The device with this id; a new id is registered with a new PIN and new tokens. */
    private static JsonObject device(String deviceId) {
        JsonObject devices = state.getAsJsonObject("devices");
        if (!devices.has(deviceId)) {
            int pin = state.get("nextPin").getAsInt();
            state.addProperty("nextPin", pin + 1);
            JsonObject d = new JsonObject();
            d.addProperty("deviceId", deviceId);
            d.addProperty("pin", String.valueOf(pin));
            d.addProperty("connectToken", "ct-" + UUID.randomUUID());
            JsonObject webToken = new JsonObject();
            webToken.addProperty("tokenValue", "wt-" + UUID.randomUUID());
            d.add("webToken", webToken);
            d.addProperty("adminDevice", false);
            d.add("activated", new JsonArray());
            devices.add(deviceId, d);
        }
        return devices.getAsJsonObject(deviceId);
    }

    /** DeviceInfo: the device and the components it may see (those bound to a beacon once activated). */
    private static JsonObject deviceInfo(JsonObject device) {
        JsonObject info = device.deepCopy();
        JsonArray activated = (JsonArray) info.remove("activated");
        info.remove("pushToken");
        info.remove("deviceSecret");
        JsonArray refs = new JsonArray();
        for (JsonElement e : state.getAsJsonArray("components")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.has("activatedBy") || activated.contains(c.get("name"))) refs.add(reference(c));
        }
        info.add("components", refs);
        return info;
    }

    private static Reply upload(HttpExchange ex, byte[] body) throws IOException {
        Map<String, Part> parts = multipart(ex, body);
        Part file = parts.remove("file");
        if (file == null) return error(400, "Keine Datei");
        Part ref = parts.get("componentRef");
        JsonObject c = ref == null ? null : component(new String(ref.data, StandardCharsets.UTF_8));
        if (c == null) return error(404, "Komponente unbekannt");
        JsonArray uploads = state.getAsJsonArray("uploads");
        Path stored = fileDir.resolve("upload-" + (uploads.size() + 1) + "-" + Paths.get(String.valueOf(file.fileName)).getFileName());
        Files.write(stored, file.data);
        JsonObject upload = new JsonObject();
        upload.addProperty("id", uploads.size() + 1);
        upload.addProperty("fileName", file.fileName);
        upload.addProperty("contentType", file.contentType);
        upload.addProperty("size", file.data.length);
        upload.addProperty("path", stored.toString());
        JsonObject fields = new JsonObject();
        parts.forEach((name, part) -> fields.addProperty(name, new String(part.data, StandardCharsets.UTF_8)));
        upload.add("fields", fields);
        // the recipient as the component names it
        if (c.has("content") && c.getAsJsonObject("content").has("recipients") && fields.has("recipient")) {
            JsonArray recipients = c.getAsJsonObject("content").getAsJsonArray("recipients");
            int i = Integer.parseInt(fields.get("recipient").getAsString());
            if (i >= 0 && i < recipients.size()) upload.add("recipientLabel", recipients.get(i).getAsJsonObject().get("label"));
        }
        uploads.add(upload);
        return json(upload);
    }

    private static Reply fileShareUpload(HttpExchange ex, byte[] body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.isBlank()) return error(401, "Nicht angemeldet");
        Part file = multipart(ex, body).values().stream().filter(p -> p.fileName != null).findFirst().orElse(null);
        if (file == null) return error(400, "Keine Datei");
        JsonArray shared = state.getAsJsonArray("fileShare");
        String id = "f" + (shared.size() + 1);
        Path stored = fileDir.resolve("share-" + id + "-" + Paths.get(file.fileName).getFileName());
        Files.write(stored, file.data);
        JsonObject ref = new JsonObject();
        ref.addProperty("id", id);
        ref.addProperty("name", file.fileName);
        ref.addProperty("url", "{server}/fileshare/files/" + id);
        JsonObject kept = ref.deepCopy();
        kept.addProperty("path", stored.toString());
        kept.addProperty("size", file.data.length);
        kept.addProperty("authorization", auth);
        shared.add(kept);
        return json(ref);
    }

    // ---------------------------------------------------------------- GraphQL

    private static Reply graphql(HttpExchange ex, byte[] body) {
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String operation = request.has("operationName") ? request.get("operationName").getAsString() : "";
        JsonObject variables = request.has("variables") && request.get("variables").isJsonObject() ? request.getAsJsonObject("variables") : new JsonObject();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject user = null;
        for (JsonElement u : state.getAsJsonArray("users")) {
            if (auth != null && auth.equals("Bearer " + u.getAsJsonObject().get("token").getAsString())) user = u.getAsJsonObject();
        }
        if (user == null) return graphqlError(401, "Unbekanntes Token");

        JsonObject data = new JsonObject();
        // Only the request's operationName picks the answer, and the query text is never read, so
        // each operation returns its fixed set of fields whatever the query selected. A GraphQL
        // server instead executes the query document, returns just the selected fields, and may
        // run a document's single operation when operationName is left out; here a missing
        // operationName becomes "" and gets the 400 reply.
        switch (operation) {
            case "whoami" -> {
                JsonObject me = typed("User");
                me.add("currentAppId", user.get("currentAppId"));
                me.add("username", user.get("username"));
                data.add("user_whoami", me);
            }
            case "currentProjectSpecification" -> {
                String appId = variables.get("appId").getAsString();
                JsonObject project = null;
                if (appId.equals(appId())) project = state.getAsJsonObject("spec");
                for (JsonElement p : state.getAsJsonArray("otherProjects")) {
                    if (p.getAsJsonObject().get("name").getAsString().equals(appId)) project = p.getAsJsonObject();
                }
                if (project == null) return graphqlError(200, "Unbekannte App " + appId);
                JsonObject spec = typed("ProjectSpecification");
                for (String key : new String[]{"name", "groupId", "portalAppName"}) spec.add(key, project.get(key));
                data.add("projectSpec_projectSpecification", spec);
            }
            case "AssignAdminDevice" -> {
                String appId = variables.get("appId").getAsString();
                if (!appId.equals(appId()) || !user.get("currentAppId").getAsString().equals(appId)) return graphqlError(200, "Keine Berechtigung für " + appId);
                JsonObject device = device(variables.get("deviceId").getAsString());
                device.addProperty("adminDevice", true);
                device.add("deviceSecret", variables.get("deviceSecret"));
                JsonObject result = typed("DeviceInfo");
                result.addProperty("adminDevice", true);
                data.add("security_app_assign_admin", result);
            }
            case "createTemporaryUser" -> {
                JsonObject temp = new JsonObject();
                temp.addProperty("username", "temp-" + UUID.randomUUID().toString().substring(0, 8));
                temp.addProperty("password", UUID.randomUUID().toString());
                temp.addProperty("token", "jwt-" + UUID.randomUUID());
                temp.add("currentAppId", user.get("currentAppId"));
                state.getAsJsonArray("users").add(temp);
                JsonObject result = typed("TechnicalUser");
                for (String key : new String[]{"username", "password", "currentAppId"}) result.add(key, temp.get(key));
                data.add("security_create_temporary_technical_user", result);
            }
            default -> {
                return graphqlError(400, "Unbekannte Operation " + operation);
            }
        }
        JsonObject response = new JsonObject();
        response.add("data", data);
        return json(response);
    }

    private static JsonObject typed(String typename) {
        JsonObject o = new JsonObject();
        o.addProperty("__typename", typename);
        return o;
    }

    private static Reply graphqlError(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject response = new JsonObject();
        response.add("errors", errors);
        response.add("data", null);
        return json(status, response);
    }
}
