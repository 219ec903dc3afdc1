package dev.velnerix.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientJobsTest {
    /**
     * The view line expected after a capture ends or is cancelled; 854x480 is the fixed size the
     * Window stub reports.
     */
    static final String VIEW_RESTORED = "view 854x480, HUD shown, bobbing on, FIRST_PERSON";

    /** Types the commands that capture a panorama at each x, at z 8.5. */
    static List<String> captures(double... xs) {
        List<String> lines = new ArrayList<>();
        // Five lines per x, so captures(8.5, 11.5) gives ten lines that stand at 8.5 80 8.5 and
        // then at 11.5 80 8.5; the tests space x three blocks apart so each capture lands on its
        // own block.
        for (double x : xs) lines.addAll(List.of("pos " + x + " 80 8.5", "key", "tick", "click Capture panorama", "tick 30"));
        return lines;
    }

    static Path dataset(Path gameDirectory) throws Exception {
        try (var folders = Files.list(gameDirectory.resolve("velnerix"))) {
            // Files.list gives no set order, so this is only well defined while a single folder
            // holds a manifest; orElseThrow fails the test when none does.
            return folders.filter(folder -> Files.exists(folder.resolve("manifest.json"))).findFirst().orElseThrow();
        }
    }

    /**
     * getAsJsonObject throws when the file's top level is not a JSON object.
     */
    static JsonObject json(Path file) throws Exception { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }

    static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    @Test void capturesSaveSixCleanFacesAndAManifestOfThem(@TempDir Path game) throws Exception {
        List<String> lines = new ArrayList<>(List.of("server play.example.com", "tick"));
        // Five capture spots, three blocks apart, which is the count the "5 total" message and the
        // five viewpoints below expect.
        lines.addAll(captures(8.5, 11.5, 14.5, 17.5, 20.5));
        lines.add("screen");
        String printed = GameSession.play(game, lines.toArray(String[]::new));
        assertTrue(printed.contains("Panorama saved locally (5 total)"), printed);
        assertTrue(printed.contains(VIEW_RESTORED), printed);

        Path dataset = dataset(game);
        JsonObject manifest = json(dataset.resolve("manifest.json"));
        Map<String, JsonObject> assets = new HashMap<>();
        // Indexes the manifest entries by path so each face file can be checked against its own
        // entry.
        for (JsonElement asset : manifest.getAsJsonArray("assets")) assets.put(asset.getAsJsonObject().get("path").getAsString(), asset.getAsJsonObject());
        assertEquals(5, manifest.getAsJsonArray("viewpoints").size());
        for (JsonElement point : manifest.getAsJsonArray("viewpoints")) {
            Set<Integer> colours = new HashSet<>();
            for (String face : Capture.FACES) {
                // Face paths are relative to the dataset folder, as "<viewpoint id>/<face>.png".
                String path = point.getAsJsonObject().get("id").getAsString() + "/" + face + ".png";
                Path file = dataset.resolve(path);
                // The recorded size and hash must match the file on disk, because the upload
                // service checks each asset against these values.
                assertEquals(Files.size(file), assets.get(path).get("bytes").getAsLong(), path);
                assertEquals(sha256(file), assets.get(path).get("sha256").getAsString(), path);
                BufferedImage image = ImageIO.read(file.toFile());
                // Comparing both dimensions as one list reports width and height together in a
                // single failure.
                assertEquals(List.of(1024, 1024), List.of(image.getWidth(), image.getHeight()), path);
                int centre = image.getRGB(512, 512);
                // The hurt tilt, bobbing and hand would each mark a corner.
                for (int[] corner : new int[][] { { 0, 0 }, { 1023, 0 }, { 1023, 1023 } })
                    assertEquals(centre, image.getRGB(corner[0], corner[1]), path);
                // Collects the centre colour of every face of this viewpoint, so two faces that
                // rendered the same direction would leave fewer than six colours.
                colours.add(centre);
            }
            assertEquals(6, colours.size(), "each face looks another way");
        }
    }

    @Test void coverageIsMappedInTheOverworldOnlyAndReopenedForTheSameServer(@TempDir Path game) throws Exception {
        // tick 110 lets the client scan terrain before the capture, and the chunk counts below
        // depend on it.
        List<String> lines = new ArrayList<>(List.of("server play.example.com", "tick 110"));
        lines.addAll(captures(8.5));
        // After the capture the player moves into the Nether; the screen must still show 25
        // chunks, so the Nether position adds none.
        lines.addAll(List.of("dimension minecraft:the_nether", "pos 100 80 100", "tick 20", "key", "tick", "screen"));
        String printed = GameSession.play(game, lines.toArray(String[]::new));
        assertTrue(printed.contains("1 panoramas · 25 explored chunks"), printed);

        Path dataset = dataset(game);
        // The coverage list, the snapshot files and the printed count must all agree on 25 chunks.
        assertEquals(25, json(dataset.resolve("local.json")).getAsJsonArray("coverage").size());
        try (var snapshots = Files.list(dataset.resolve("terrain-chunks"))) { assertEquals(25, snapshots.count()); }
        assertTrue(Files.size(dataset.resolve("terrain.json.gz")) > 0);
        // map.png pixel x equals block x + 256, so block 8 falls on pixel 264 and block -200 on
        // pixel 56.
        BufferedImage map = ImageIO.read(dataset.resolve("map.png").toFile());
        // The area starts at -256, -256: block 8, 8 is grass; block -200, -200 was never scanned.
        assertEquals(0xFF7FB238, map.getRGB(264, 264));
        assertEquals(0xFF4C493D, map.getRGB(56, 56));

        // A second session in the same game folder on the same server must show the earlier counts
        // again, so the saved dataset is reopened rather than started fresh.
        printed = GameSession.play(game, "server play.example.com", "tick", "key", "tick", "screen",
            "click Rescan terrain", "click New map here", "screen");
        assertTrue(printed.contains("1 panoramas · 25 explored chunks"), printed);
        assertTrue(printed.contains("Terrain rescan started."), printed);
        // "New map here" must leave an empty map, and 182 checks that it got a second folder.
        assertTrue(printed.contains("0 panoramas · 0 explored chunks"), printed);
        try (var folders = Files.list(game.resolve("velnerix"))) { assertEquals(2, folders.count()); }
    }

    @Test void movingOrPressingGCancelsACaptureAndRestoresTheView(@TempDir Path game) throws Exception {
        // The first capture is stopped by moving to 20 80 20 two ticks in; the second is stopped
        // by a "key" line typed while it runs.
        String printed = GameSession.play(game, "server", "tick", "key", "tick", "click Capture panorama", "tick 2", "screen",
            "pos 20 80 20", "tick", "screen", "key", "tick", "click Capture panorama", "tick 2", "key", "tick", "screen");
        // After two ticks the capture view is active: a 1024x1024 view with the HUD hidden and
        // bobbing off.
        assertTrue(printed.contains("view 1024x1024, HUD hidden, bobbing off, FIRST_PERSON"), printed);
        // The "\n" requires the restored view line to come directly after each cancel message.
        assertTrue(printed.contains("Capture cancelled. Stand still until all six views are saved.\n" + VIEW_RESTORED), printed);
        assertTrue(printed.contains("[VelneRix] Capture cancelled\n" + VIEW_RESTORED), printed);
        assertFalse(printed.contains("Panorama saved"), printed);
    }

    @Test void captureRefusesWithoutAMapOutsideItOnTheSameBlockAndUnderWater(@TempDir Path game) throws Exception {
        // The first capture attempt comes before any "server" line, so the first refusal below is
        // expected.
        List<String> lines = new ArrayList<>(List.of("key", "tick", "click Capture panorama", "screen", "click Close", "server", "tick"));
        // x 1000 lies outside the boundary, 8.5 is saved, and 8.9 floors to block 8, the same
        // block as 8.5, so it is refused as already captured.
        lines.addAll(captures(1000, 8.5, 8.9));
        // This position is expected to get the dry-surface refusal.
        lines.addAll(List.of("pos -38 54 60", "key", "tick", "click Capture panorama"));
        String printed = GameSession.play(game, lines.toArray(String[]::new));
        assertTrue(printed.contains("Join an Overworld and explore first"), printed);
        assertTrue(printed.contains("Outside this map's 512-block boundary. Start a new map here."), printed);
        assertTrue(printed.contains("Panorama saved locally (1 total)"), printed);
        assertTrue(printed.contains("This location is already captured. Move to another block first."), printed);
        assertTrue(printed.contains("Capture from a dry surface location"), printed);
    }
}
