package dev.velnerix.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Talks HTTP with JSON to the VelneRix service: account linking by device code, and uploads that resume, since
 * the service answers each start with only the assets it does not hold yet. The system property velnerix.api
 * points it at another address.
 */
public final class UploadClient {
    private final String api = System.getProperty("velnerix.api", "https://velnerix.example");
    private final HttpClient http = HttpClient.newHttpClient();
    private final String token;

    public UploadClient(String token) { this.token = token; }

    public JsonObject beginPairing() throws IOException, InterruptedException {
        return post("/api/pair", new JsonObject());
    }

    public JsonObject pollPairing(String deviceCode) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("deviceCode", deviceCode);
        return post("/api/pair/poll", body);
    }

    /**
     * Starts or resumes the upload of the folder's manifest.json and its assets, sends each asset the service
     * lacks, checking cancelled before each, then completes it; a null target makes a new map.
     */
    public void upload(Path datasetDirectory, String targetMapOrNull, Consumer<String> progress, BooleanSupplier cancelled)
            throws IOException, InterruptedException {
        JsonObject start = new JsonObject();
        start.addProperty("dataset", datasetDirectory.getFileName().toString());
        start.addProperty("targetMap", targetMapOrNull);
        start.add("manifest", JsonParser.parseString(Files.readString(datasetDirectory.resolve("manifest.json"))));
        JsonObject upload = post("/api/uploads", start);
        String uploads = "/api/uploads/" + upload.get("uploadId").getAsString();
        JsonArray missing = upload.getAsJsonArray("missing");
        for (int i = 0; i < missing.size(); i++) {
            if (cancelled.getAsBoolean()) throw new IOException("Upload cancelled");
            String asset = missing.get(i).getAsString();
            progress.accept("Uploading " + (i + 1) + " of " + missing.size() + ": " + asset);
            send(request(uploads + "/" + asset).PUT(HttpRequest.BodyPublishers.ofFile(datasetDirectory.resolve(asset))));
        }
        post(uploads + "/complete", new JsonObject());
    }

    private HttpRequest.Builder request(String path) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(api + path));
        return token.isEmpty() ? request : request.header("Authorization", "Bearer " + token);
    }

    private JsonObject post(String path, JsonObject body) throws IOException, InterruptedException {
        return send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    /** A non-2xx answer throws its error text. */
    private JsonObject send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
        if (response.statusCode() / 100 != 2) throw new IOException(json.has("error") ? json.get("error").getAsString() : "HTTP " + response.statusCode());
        return json;
    }
}
