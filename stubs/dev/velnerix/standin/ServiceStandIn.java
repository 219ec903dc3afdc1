// Stand-in of the VelneRix service (the maker's server cannot be had here): a plain HTTP server on loopback that
// links accounts by device code and takes resumable uploads into its data folder. Accounts, uploads and maps are
// kept while it runs; the uploaded files stay in the data folder. Arguments: [PORT] [DATA-FOLDER].
package dev.velnerix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ServiceStandIn {
    private record Upload(String token, String dataset, String targetMap, Map<String, JsonObject> assets) {}

    private final HttpServer server;
    private final Path data;
    private final Map<String, String> userCodes = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Set<String>> maps = new HashMap<>();

    public ServiceStandIn(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ServiceStandIn service = new ServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8787,
            Path.of(args.length > 1 ? args[1] : "service-data"));
        System.out.println("VelneRix service stand-in at " + service.address() + ", data in " + service.data.toAbsolutePath());
    }

    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            synchronized (this) { answer = route(exchange); }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = error(refusal.getMessage());
        } catch (Exception e) {
            status = 400;
            answer = error("Bad request: " + e.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/pair")) {
            // The verification page, as a person opens it in a browser with the code the game shows.
            String query = exchange.getRequestURI().getQuery();
            String code = query != null && query.startsWith("code=") ? query.substring(5) : "";
            String device = userCodes.remove(code);
            if (device == null) throw new Refusal(404, "Unknown code " + code);
            String token = UUID.randomUUID().toString().replace("-", "");
            devices.put(device, token);
            tokens.add(token);
            return "Code " + code + " approved. Return to the game.";
        }
        JsonObject request = body.length == 0 || method.equals("PUT") ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        if (method.equals("POST") && path.equals("/api/pair")) {
            String device = UUID.randomUUID().toString();
            String user = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            userCodes.put(user, device);
            devices.put(device, null);
            answer.addProperty("deviceCode", device);
            answer.addProperty("userCode", user);
            answer.addProperty("verificationUri", address() + "/pair?code=" + user);
            return answer;
        }
        if (method.equals("POST") && path.equals("/api/pair/poll")) {
            String device = request.get("deviceCode").getAsString();
            if (!devices.containsKey(device)) throw new Refusal(404, "Unknown device code");
            answer.addProperty("status", devices.get(device) == null ? "pending" : "approved");
            if (devices.get(device) != null) answer.addProperty("token", devices.get(device));
            return answer;
        }
        if (!path.startsWith("/api/uploads")) throw new Refusal(404, "Not found: " + method + " " + path);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        if (!tokens.contains(token)) throw new Refusal(401, "Link your account first");
        if (method.equals("POST") && path.equals("/api/uploads")) {
            // Keyed by token and dataset, so a retry of the same dataset resumes the same upload.
            String dataset = request.get("dataset").getAsString();
            String id = sha256((token + "/" + dataset).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
            Map<String, JsonObject> assets = new LinkedHashMap<>();
            for (JsonElement asset : request.getAsJsonObject("manifest").getAsJsonArray("assets"))
                assets.put(asset.getAsJsonObject().get("path").getAsString(), asset.getAsJsonObject());
            JsonElement target = request.get("targetMap");
            uploads.put(id, new Upload(token, dataset, target == null || target.isJsonNull() ? null : target.getAsString(), assets));
            Path folder = Files.createDirectories(data.resolve("uploads").resolve(id));
            Files.writeString(folder.resolve("manifest.json"), request.get("manifest").toString());
            answer.addProperty("uploadId", id);
            answer.add("missing", missing(folder, assets));
            return answer;
        }
        String[] parts = path.split("/", 5);
        Upload upload = parts.length == 5 ? uploads.get(parts[3]) : null;
        if (upload == null || !upload.token().equals(token)) throw new Refusal(404, "Unknown upload");
        Path folder = data.resolve("uploads").resolve(parts[3]);
        if (method.equals("PUT")) {
            JsonObject asset = upload.assets().get(parts[4]);
            Path file = folder.resolve(parts[4]).normalize();
            if (asset == null || !file.startsWith(folder)) throw new Refusal(404, parts[4] + " is not in the manifest");
            if (body.length != asset.get("bytes").getAsLong() || !sha256(body).equals(asset.get("sha256").getAsString()))
                throw new Refusal(400, parts[4] + " does not match its size and sha256 in the manifest");
            Files.createDirectories(file.getParent());
            Files.write(file, body);
            answer.addProperty("stored", parts[4]);
            return answer;
        }
        if (method.equals("POST") && parts[4].equals("complete")) {
            JsonArray missing = missing(folder, upload.assets());
            if (!missing.isEmpty()) throw new Refusal(409, missing.size() + " assets have not been uploaded yet");
            String mapId = upload.targetMap() == null ? "map-" + UUID.randomUUID().toString().substring(0, 8) : upload.targetMap();
            if (upload.targetMap() != null && !maps.containsKey(mapId)) throw new Refusal(404, "Unknown map " + mapId);
            maps.computeIfAbsent(mapId, key -> new HashSet<>()).add(upload.dataset());
            System.out.println("Map " + mapId + " holds datasets " + maps.get(mapId));
            answer.addProperty("mapId", mapId);
            return answer;
        }
        throw new Refusal(404, "Not found: " + method + " " + path);
    }

    /** The assets not held yet with their sha256. */
    private static JsonArray missing(Path folder, Map<String, JsonObject> assets) throws Exception {
        JsonArray missing = new JsonArray();
        for (var asset : assets.entrySet()) {
            Path file = folder.resolve(asset.getKey());
            if (!Files.isRegularFile(file) || !sha256(Files.readAllBytes(file)).equals(asset.getValue().get("sha256").getAsString()))
                missing.add(asset.getKey());
        }
        return missing;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static String sha256(byte[] bytes) throws NoSuchAlgorithmException {
        return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
