/*
 * Holds the mod's single shared state: the stored token and target map, the current surface
 * dataset and the status line the screen displays. On startup it loads the config file, registers
 * the open key and hooks the end of each client tick. That hook opens the form or cancels a
 * capture, keeps the dataset matched to the current server and scans it while in the Overworld.
 * Capture runs on the client thread and is finished by savedCapture. Pairing and upload run on one
 * background daemon thread and pass their messages back to the client thread through
 * Minecraft.execute.
 */
package dev.velnerix.fabric;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velnerix.plugin.ServerAddress;
import dev.velnerix.plugin.UploadClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class VelneRixClient implements ClientModInitializer {
    public static VelneRixClient INSTANCE;
    /**
     * A single worker means pairing and upload jobs run one after another. Being a daemon, the
     * thread does not keep the game from exiting.
     */
    public final ExecutorService background = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VelneRix upload");
        thread.setDaemon(true);
        return thread;
    });
    public final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    public static final String website = "https://velnerix.example";
    /**
     * Declared volatile because the background thread writes token and status while the client
     * thread reads them to draw or save.
     */
    public volatile String token = "";
    public volatile String status = "Explore normally to collect surface coverage.";
    public volatile String targetMap = "";
    /**
     * Only the client thread reads or writes this field. upload copies the reference before
     * handing it to the background job.
     */
    public SurfaceDataset dataset;
    public volatile boolean uploading = false;
    private Path config;
    /**
     * The point waiting for its saved files. capture sets it, and savedCapture always clears it.
     */
    private SurfaceDataset.Point pending;

    @Override public void onInitializeClient() {
        INSTANCE = this;
        config = Minecraft.getInstance().gameDirectory.toPath().resolve("config/velnerix.json");
        try {
            if (Files.exists(config)) {
                JsonObject j = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
                token = j.get("token").getAsString();
                if (j.has("targetMap")) targetMap = j.get("targetMap").getAsString();
            }
        } catch (Exception e) {
            // During startup no player exists yet, so this only sets status. A config without a
            // token also ends here, leaving both defaults.
            message("Could not read VelneRix configuration");
        }

        KeyMapping key = ClientCompat.registerOpenKey();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Draining every queued press handles several presses in one tick. Each press either
            // cancels a running capture or opens the form.
            while (key.consumeClick()) {
                if (Capture.active()) Capture.cancel("Capture cancelled");
                else ClientCompat.screen(client, new CaptureScreen());
            }
            if (client.level == null || client.player == null
                    || !client.level.dimension().identifier().toString().equals("minecraft:overworld")) return;
            try {
                // The dataset is reopened whenever the current server string differs from the one
                // it was opened for.
                if (dataset == null || !dataset.server.equals(server())) dataset = SurfaceDataset.open(server());
                // Scanning is skipped while a capture or upload is running.
                if (!Capture.active() && !uploading) dataset.scan(client);
            } catch (Exception error) { message("Map collection: " + error.getMessage()); }
        });
    }

    public String server() {
        Minecraft client = Minecraft.getInstance();
        // A multiplayer dataset uses the address from the server entry. Every other case shares
        // the Singleplayer key.
        return client.getCurrentServer() != null ? client.getCurrentServer().ip : "Singleplayer";
    }

    public void saveConfig() throws Exception {
        Files.createDirectories(config.getParent());
        JsonObject j = new JsonObject();
        j.addProperty("token", token);
        j.addProperty("targetMap", targetMap);
        // Both values are written on every save, so an empty target replaces an earlier one.
        Files.writeString(config, gson.toJson(j));
    }

    public void message(String text) {
        // status always changes, but the chat line is added only when a player exists.
        status = text;
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) ClientCompat.message(client, Component.literal("[VelneRix] " + text));
    }

    public void capture() {
        try {
            if (uploading || Capture.active()) throw new IllegalStateException("Finish the current operation first");
            if (dataset == null) throw new IllegalStateException("Join an Overworld and explore first");
            Minecraft client = Minecraft.getInstance();
            // The boundary check uses feet X and Z. The duplicate check and the stored point both
            // use eye height.
            if (!dataset.contains(client.player.getX(), client.player.getZ()))
                throw new IllegalStateException("Outside this map's 512-block boundary. Start a new map here.");
            // Each dataset holds at most 24 points. Because the check uses >=, the 25th attempt is
            // refused.
            int limit = 24;
            if (dataset.points.size() >= limit) throw new IllegalStateException("This capture already contains " + limit + " locations");
            if (dataset.hasLocation(client.player.getX(), client.player.getEyeY(), client.player.getZ()))
                throw new IllegalStateException("This location is already captured. Move to another block first.");
            // The id is p plus the first 12 hex digits of a dashless random UUID, 13 characters in
            // all. The id also names the output folder that savedCapture matches against.
            pending = new SurfaceDataset.Point("p" + UUID.randomUUID().toString().replace("-", "").substring(0, 12),
                client.player.getX(), client.player.getEyeY(), client.player.getZ());
            ClientCompat.screen(client, null);
            Capture.start(dataset.directory.resolve(pending.id()));
            message("Capturing six views. Stand still; press G to cancel.");
        } catch (Exception e) { message(e.getMessage()); }
    }

    public void savedCapture(Path path) {
        try {
            // A result with nothing pending, or from a folder whose name differs from the pending
            // id, is ignored. The finally block still clears pending in that case.
            if (pending == null || !path.getFileName().toString().equals(pending.id())) return;
            dataset.points.add(pending);
            dataset.save();
            message("Panorama saved locally (" + dataset.points.size() + " total). Press G for preview or upload.");
        } catch (Exception e) {
            message("Saving capture failed: " + e.getMessage());
        } finally {
            pending = null;
        }
    }

    public void newMap() {
        try {
            if (uploading || Capture.active()) throw new IllegalStateException("Finish the current operation first");
            dataset = SurfaceDataset.create(server());
            message("New 512 × 512 map started. Older maps remain in .minecraft/velnerix.");
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    public void rescanTerrain() {
        try {
            if (uploading || Capture.active() || dataset == null)
                throw new IllegalStateException("Join a world and finish the current operation first");
            dataset.rescan();
            message("Terrain rescan started. Revisit the area before uploading; only loaded chunks are captured.");
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    public void pair() {
        background.execute(() -> {
            try {
                // Saving first persists the targetMap that the screen has just set.
                saveConfig();
                // Pairing starts from an empty token because none is linked yet.
                UploadClient uploader = new UploadClient("");
                JsonObject pair = uploader.beginPairing();
                String code = pair.get("deviceCode").getAsString();
                String link = pair.get("verificationUri").getAsString();
                // The message and the browser call are moved onto the client thread.
                Minecraft.getInstance().execute(() -> {
                    message("Approve code " + pair.get("userCode").getAsString() + " at " + link);
                    DesktopActions.openUri(link);
                });
                // 120 polls 5 seconds apart allow about 10 minutes for approval before the expiry
                // error below. Any status other than approved keeps the loop polling.
                for (int i = 0; i < 120; i++) {
                    Thread.sleep(5000);
                    JsonObject response = uploader.pollPairing(code);
                    if (response.get("status").getAsString().equals("approved")) {
                        token = response.get("token").getAsString(); saveConfig();
                        Minecraft.getInstance().execute(() -> message("Account linked. You can upload maps now."));
                        return;
                    }
                }
                throw new IllegalStateException("Pairing expired. Try linking again.");
            } catch (Exception e) { Minecraft.getInstance().execute(() -> message("Pairing: " + e.getMessage())); }
        });
    }

    public void upload(String name) {
        if (uploading) return;
        // The dataset and the trimmed target are copied now, so a later new map or edit does not
        // change this job.
        SurfaceDataset selected = dataset;
        String target = targetMap.trim();
        // Adding to an existing map requires multiplayer on the same server, compared after both
        // addresses are normalized.
        if (!target.isBlank() && (Minecraft.getInstance().getCurrentServer() == null
                || selected == null
                || !Objects.equals(ServerAddress.normalize(server()), ServerAddress.normalize(selected.server)))) {
            message("Join the server this capture belongs to before contributing.");
            return;
        }
        // A new map needs 5 points and an addition needs 1. For example, 3 points with a blank
        // target are refused.
        int minimum = target.isBlank() ? 5 : 1;
        if (selected == null || selected.points.size() < minimum) {
            message("Capture at least " + minimum + " locations before uploading."); return;
        }
        // Set before queuing so a second click returns early. The finally block clears it after
        // both success and failure.
        uploading = true;
        background.execute(() -> {
            try {
                selected.name = name; selected.save(); saveConfig(); status = "Uploading assets. Interrupted transfers resume when you retry.";
                // Progress strings are written straight into status from the worker thread. A
                // blank target is sent as null.
                new UploadClient(token).upload(selected.directory, target.isBlank() ? null : target, progress -> status = progress, () -> false);
                Minecraft.getInstance().execute(() -> message("Upload received. Preview your selection and submit it in your dashboard."));
            } catch (Exception e) { Minecraft.getInstance().execute(() -> message("Upload paused: " + e.getMessage())); }
            finally { uploading = false; }
        });
    }

}
