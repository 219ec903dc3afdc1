/*
 * Tests account linking and uploads against ServiceStandIn, a loopback HTTP server started fresh
 * for each test with its data in a temporary folder. The velnerix.api property points every
 * UploadClient at that server, so the property has to be set before any client is built. Some
 * tests call UploadClient directly. Others type to the game through GameSession and poll its
 * printed text with await, because the outcome appears only after the typed lines have been
 * processed.
 */
package dev.velnerix.fabric;

import static dev.velnerix.fabric.ClientJobsTest.captures;
import static dev.velnerix.fabric.ClientJobsTest.dataset;
import static dev.velnerix.fabric.ClientJobsTest.json;
import static dev.velnerix.fabric.ClientJobsTest.sha256;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.velnerix.plugin.UploadClient;
import dev.velnerix.standin.ServiceStandIn;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadJobsTest {
    @TempDir Path data;
    ServiceStandIn service;

    @BeforeEach void start() throws IOException {
        // Port 0 lets the system choose a free port, and address() reports the one actually bound.
        service = new ServiceStandIn(0, data);
        // UploadClient reads this property in its field initializer, so only clients created after
        // this line reach the service.
        System.setProperty("velnerix.api", service.address());
    }

    @AfterEach void stop() {
        service.stop();
        // Clearing the property keeps the address of a stopped server from reaching later tests.
        System.clearProperty("velnerix.api");
    }

    /** Approves a code on the service's verification page, as a person does in a browser. */
    static void approve(String verificationUri) throws Exception {
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(verificationUri)).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode(), page.body());
    }

    /** Links an account through UploadClient and saves its token in the game's config. */
    static String linkAccount(Path game) throws Exception {
        // An empty token makes UploadClient send no Authorization header; the pairing endpoints
        // need none.
        UploadClient client = new UploadClient("");
        JsonObject pairing = client.beginPairing();
        approve(pairing.get("verificationUri").getAsString());
        // Only one poll is made, and it comes after approve, so the answer already carries a
        // token; a poll before approval answers "pending" with no token field.
        String token = client.pollPairing(pairing.get("deviceCode").getAsString()).get("token").getAsString();
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/velnerix.json"), "{\"token\": \"" + token + "\", \"targetMap\": \"\"}");
        return token;
    }

    @Test void linkAccountSavesTheApprovedToken(@TempDir Path game) throws Exception {
        try (GameSession session = new GameSession(game)) {
            session.type("server", "tick", "key", "tick", "click Link account");
            // Group 1 is the verification URI the client printed after "at".
            approve(session.await("Approve code \\S+ at (\\S+)").group(1));
            session.await("Account linked. You can upload maps now.");
        }
        assertTrue(json(game.resolve("config/velnerix.json")).get("token").getAsString().matches("[0-9a-f]{32}"));
    }

    @Test void uploadSendsEveryAssetAndASecondMapContributesToIt(@TempDir Path game) throws Exception {
        linkAccount(game);
        List<String> lines = new ArrayList<>(List.of("server play.example.com", "tick"));
        lines.addAll(captures(8.5, 11.5, 14.5, 17.5, 20.5));
        // The second click comes while the upload runs.
        lines.addAll(List.of("key", "tick", "click Upload / resume", "click Capture panorama"));
        try (GameSession session = new GameSession(game)) {
            session.type(lines.toArray(String[]::new));
            // The Capture click typed during the upload must be refused.
            session.await("Finish the current operation first");
            session.await("Upload received. Preview your selection and submit it in your dashboard.");
            String map = session.await("Map (map-\\w+) holds").group(1);
            Path dataset = dataset(game);
            try (var uploads = Files.list(data.resolve("uploads"))) {
                // Each test starts its own service data folder, so its only upload folder belongs
                // to this upload.
                Path uploaded = uploads.findFirst().orElseThrow();
                for (JsonElement asset : json(dataset.resolve("manifest.json")).getAsJsonArray("assets")) {
                    String path = asset.getAsJsonObject().get("path").getAsString();
                    assertEquals(asset.getAsJsonObject().get("sha256").getAsString(), sha256(uploaded.resolve(path)), path);
                }
            }

            session.type("key", "tick", "click New map here", "click Close");
            session.type(captures(30.5).toArray(String[]::new));
            // Types the map id into field 2 so the one-capture dataset is added to the first map,
            // and the map must then list two datasets.
            session.type("key", "tick", "type 2 " + map, "click Upload / resume");
            session.await("Map " + map + " holds datasets \\[[-\\w]+, [-\\w]+\\]");
        }
    }

    @Test void anInterruptedUploadResumesWithWhatIsMissing(@TempDir Path dataset) throws Exception {
        Files.writeString(dataset.resolve("a.png"), "first");
        Files.writeString(dataset.resolve("b.png"), "second");
        Files.writeString(dataset.resolve("manifest.json"), "{\"assets\": [" + asset(dataset, "a.png") + "," + asset(dataset, "b.png") + "]}");
        // The same folder serves as the game folder for the token config and as the dataset;
        // config files are not listed in the manifest, so they are not uploaded.
        UploadClient client = new UploadClient(linkAccount(dataset));
        List<String> progress = new ArrayList<>();
        // For a.png, cancelled is checked while progress is still empty, so a.png is sent; for
        // b.png, progress holds one line, so the check throws before b.png is sent.
        IOException stopped = assertThrows(IOException.class, () -> client.upload(dataset, null, progress::add, () -> progress.size() == 1));
        assertEquals("Upload cancelled", stopped.getMessage());
        client.upload(dataset, null, progress::add, () -> false);
        assertEquals(List.of("Uploading 1 of 2: a.png", "Uploading 1 of 1: b.png"), progress);
    }

    static String asset(Path dataset, String path) throws Exception {
        return "{\"path\": \"" + path + "\", \"bytes\": " + Files.size(dataset.resolve(path)) + ", \"sha256\": \"" + sha256(dataset.resolve(path)) + "\"}";
    }

    @Test void uploadRefusals(@TempDir Path game) throws Exception {
        List<String> lines = new ArrayList<>(List.of("server play.example.com", "tick"));
        lines.addAll(captures(8.5));
        // The first click gets the five-location refusal; the second, aimed at a map, reaches the
        // service without a token.
        lines.addAll(List.of("key", "tick", "click Upload / resume", "type 2 map-unknown", "click Upload / resume"));
        try (GameSession session = new GameSession(game)) {
            session.type(lines.toArray(String[]::new));
            session.await("Capture at least 5 locations before uploading.");
            // "Upload paused:" is followed by the service's error text, which UploadClient.send
            // throws as the IOException message.
            session.await("Upload paused: Link your account first");
            // A bare "server" line with no address must not be allowed to contribute this capture.
            session.type("server", "tick", "click Upload / resume");
            session.await("Join the server this capture belongs to before contributing.");
        }
        linkAccount(game);
        try (GameSession session = new GameSession(game)) {
            session.type("server play.example.com", "tick", "key", "tick", "type 2 map-unknown", "click Upload / resume");
            session.await("Upload paused: Unknown map map-unknown");
        }
    }
}
