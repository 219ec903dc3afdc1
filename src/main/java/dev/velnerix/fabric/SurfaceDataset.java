/*
 * Keeps one 512 by 512 block capture area for a server: a top-down color image, saved viewpoints,
 * and the set of chunk keys whose terrain snapshot is finished. open reloads the most recently
 * saved folder whose local.json names the server, and otherwise create starts a new area around
 * the player. scan is meant to be called repeatedly: each call picks a loaded, unfinished chunk
 * within 12 chunks of the player and processes up to 64 of its 256 columns, painting the image and
 * feeding SurfaceTerrain between begin and finish. save writes the local state, then a manifest
 * listing each asset with its size and SHA-256 hash.
 */
package dev.velnerix.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velnerix.plugin.ServerAddress;
import dev.velnerix.plugin.SurfaceTerrain;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * One capture area of 512 by 512 blocks for one server. It is kept in its own folder under velnerix
 * and filled in one chunk at a time by scan.
 */
public final class SurfaceDataset {

    /**
     * The id also names the subfolder that holds this viewpoint's face images in save.
     */
    public record Point(String id, double x, double y, double z) {}

    public final Path directory;
    public final String server;
    public String name = "My Minecraft map";
    public final List<Point> points = new ArrayList<>();
    /**
     * Keys are "x,z" chunk coordinates; a key is added only after its terrain snapshot was
     * written.
     */
    public final Set<String> coverage = new HashSet<>();
    /**
     * Covered chunks that rescan queued for another pass; scan removes a key once its new snapshot
     * is written.
     */
    private final Set<String> refreshPending = new HashSet<>();
    /**
     * One pixel per block column, with pixel (0,0) at block (minX, minZ).
     */
    private final BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
    private final SurfaceTerrain terrain;
    private int minX;
    private int minZ;
    /**
     * Column index 0 to 255 inside the chunk being scanned; scanning holds that chunk's key and is
     * null when no chunk is in progress.
     */
    private int cursor;
    private String scanning;
    private int chunkX;
    private int chunkZ;

    private SurfaceDataset(Path directory, String server, int minX, int minZ) {
        this.directory = directory;
        this.server = server;
        this.terrain = new SurfaceTerrain(directory);
        this.minX = minX;
        this.minZ = minZ;
        // Checkerboard background marks unexplored areas
        for (int z = 0; z < 512; z++) {
            for (int x = 0; x < 512; x++) {
                // Alternates the two colors in 16-pixel squares, which line up with chunks because
                // minX and minZ are multiples of 16.
                image.setRGB(x, z, ((x / 16 + z / 16) % 2 == 0) ? 0xFF4C493D : 0xFF3B3932);
            }
        }
    }

    public static SurfaceDataset create(String server) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        var root = minecraft.gameDirectory.toPath().resolve("velnerix");
        Files.createDirectories(root);
        // Starts 16 chunks before the player's chunk, so the player's chunk is the 17th of 32; for
        // block x 37 the chunk is 2 and minX is (2 - 16) * 16 = -224, giving -224 to 287.
        int minX = (Math.floorDiv(minecraft.player.getBlockX(), 16) - 16) * 16;
        int minZ = (Math.floorDiv(minecraft.player.getBlockZ(), 16) - 16) * 16;
        // A random folder name keeps every new area separate from earlier ones.
        SurfaceDataset dataset = new SurfaceDataset(root.resolve(UUID.randomUUID().toString()), server, minX, minZ);
        Files.createDirectories(dataset.directory);
        // Writing local.json at once lets open find this area later even if nothing is scanned.
        dataset.saveLocal();
        return dataset;
    }

    public static SurfaceDataset open(String server) throws Exception {
        var root = Minecraft.getInstance().gameDirectory.toPath().resolve("velnerix");
        if (Files.exists(root)) {
            try (var paths = Files.list(root)) {
                // Newest local.json first; a folder without one has a modification time of 0,
                // sorts last and is skipped below.
                var directories = paths
                    .sorted(Comparator.<Path>comparingLong(path -> path.resolve("local.json").toFile().lastModified())
                        .thenComparing(Path::toString)
                        .reversed())
                    .toList();
                for (var path : directories) {
                var local = path.resolve("local.json");
                if (!Files.exists(local)) continue;
                var json = JsonParser.parseString(Files.readString(local)).getAsJsonObject();
                // The first folder whose server matches wins, so the most recently saved area is
                // reopened.
                if (!json.get("server").getAsString().equals(server)) continue;
                var dataset = new SurfaceDataset(path, server, json.get("minX").getAsInt(), json.get("minZ").getAsInt());
                dataset.name = json.get("name").getAsString();
                for (var element : json.getAsJsonArray("viewpoints")) {
                    var point = element.getAsJsonObject();
                    dataset.points.add(new Point(point.get("id").getAsString(), point.get("x").getAsDouble(),
                        point.get("y").getAsDouble(), point.get("z").getAsDouble()));
                }
                for (var element : json.getAsJsonArray("coverage")) {
                    var key = element.getAsString();
                    // A chunk counts as covered only while its snapshot file exists, so chunks
                    // whose file is gone get scanned again.
                    if (dataset.terrain.has(key)) dataset.coverage.add(key);
                }
                if (Files.exists(path.resolve("map.png"))) {
                    var saved = ImageIO.read(path.resolve("map.png").toFile());
                    // The saved map is drawn over the checkerboard, keeping explored pixels.
                    dataset.image.getGraphics().drawImage(saved, 0, 0, null);
                }
                return dataset;
                }
            }
        }
        return create(server);
    }

    /**
     * Compares whole block cells: 10.2 and 10.9 both floor to 10, so they count as the same
     * location.
     */
    public boolean hasLocation(double x, double y, double z) {
        return points.stream().anyMatch(p -> Math.floor(p.x()) == Math.floor(x)
            && Math.floor(p.y()) == Math.floor(y)
            && Math.floor(p.z()) == Math.floor(z));
    }

    /**
     * Clearing scanning drops any chunk in progress; its partial terrain buffer is replaced by the
     * next begin.
     */
    public void rescan() {
        refreshPending.clear();
        refreshPending.addAll(coverage);
        scanning = null;
    }

    /**
     * Half-open bounds in block coordinates, so minX + 512 is already outside.
     */
    public boolean contains(double x, double z) {
        return x >= minX && x < minX + 512 && z >= minZ && z < minZ + 512;
    }

    public void scan(Minecraft minecraft) {
        if (scanning == null) {
            int originX = Math.floorDiv(minecraft.player.getBlockX(), 16);
            int originZ = Math.floorDiv(minecraft.player.getBlockZ(), 16);
            search:
            for (int radius = 0; radius <= 12; radius++) {
                for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // Skips cells inside the ring, which earlier radii already visited.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    int x = originX + dx;
                    int z = originZ + dz;
                    String key = x + "," + z;
                    // Skips finished chunks not queued for refresh, chunks outside the area, and
                    // chunks not loaded to FULL, which the false flag reports as null instead of
                    // loading them.
                    if ((coverage.contains(key) && !refreshPending.contains(key))
                        || !contains(x * 16, z * 16)
                        || minecraft.level.getChunk(x, z, ChunkStatus.FULL, false) == null) continue;
                    scanning = key;
                    chunkX = x;
                    chunkZ = z;
                    cursor = 0;
                    break search;
                }
                }
            }
        }
        if (scanning == null) return;
        // The chunk may unload between calls; progress is dropped and the chunk can be picked
        // again later from column 0.
        if (minecraft.level.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false) == null) {
            scanning = null;
            return;
        }
        if (cursor == 0) {
            terrain.begin();
        }
        var position = new BlockPos.MutableBlockPos();
        int processed = 0;
        // At most 64 columns per call, so one chunk takes four calls.
        while (processed < 64 && cursor < 256) {
            // Cursor 37 gives column offset 5 and row offset 2 within the chunk.
            int x = chunkX * 16 + cursor % 16;
            int z = chunkZ * 16 + cursor / 16;
            // WORLD_SURFACE is one above the highest non-air block, so subtracting 1 reaches that
            // block.
            int y = minecraft.level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            position.set(x, y, z);
            int color = minecraft.level.getBlockState(position).getMapColor(minecraft.level, position).col;
            // Forces full alpha onto the map color before storing it.
            image.setRGB(x - minX, z - minZ, 0xFF000000 | color);
            // Records up to four non-air blocks downward from the surface, stopping at the world's
            // minimum Y.
            for (int depth = 0; depth < 4 && y - depth >= minecraft.level.getMinY(); depth++) {
                position.set(x, y - depth, z);
                var state = minecraft.level.getBlockState(position);
                if (!state.isAir()) terrain.add(x, y - depth, z, state.toString());
            }
            processed++;
            cursor++;
        }
        // On failure the chunk is not marked covered, and clearing scanning lets it be picked
        // again.
        if (cursor == 256) {
            try {
                terrain.finish(scanning);
                coverage.add(scanning);
                refreshPending.remove(scanning);
            } catch (Exception exception) {
                VelneRixClient.INSTANCE.message("Terrain capture: " + exception.getMessage());
            }
            scanning = null;
        }
    }

    /**
     * The same fields open reads back from local.json.
     */
    private JsonObject state() {
        var gson = VelneRixClient.INSTANCE.gson;
        var json = new JsonObject();
        json.addProperty("server", server);
        json.addProperty("name", name);
        json.addProperty("minX", minX);
        json.addProperty("minZ", minZ);
        json.add("viewpoints", gson.toJsonTree(points));
        json.add("coverage", gson.toJsonTree(coverage));
        return json;
    }

    private void saveLocal() throws Exception {
        Files.createDirectories(directory);
        Files.writeString(directory.resolve("local.json"), VelneRixClient.INSTANCE.gson.toJson(state()));
        ImageIO.write(image, "png", directory.resolve("map.png").toFile());
    }

    public void save() throws Exception {
        saveLocal();
        var json = new JsonObject();
        json.addProperty("format", "velnerix-dataset/v1");
        var minecraft = FabricLoader.getInstance().getModContainer("minecraft").orElseThrow();
        json.addProperty("minecraftVersion", minecraft.getMetadata().getVersion().getFriendlyString());
        json.addProperty("dimension", "minecraft:overworld");
        json.addProperty("north", "-z");
        json.addProperty("source", "fabric");
        json.addProperty("name", name);
        json.addProperty("description", "Player-captured surface map. Checkerboard areas have not been explored.");
        json.addProperty("serverName", server);
        // Singleplayer has no address; for other names normalize may throw, failing save after
        // saveLocal has already written.
        if (!server.equals("Singleplayer")) json.addProperty("serverAddress", ServerAddress.normalize(server));
        var bounds = new JsonObject();
        bounds.addProperty("minX", minX);
        // Max bounds are exclusive, matching contains.
        bounds.addProperty("maxX", minX + 512);
        bounds.addProperty("minZ", minZ);
        bounds.addProperty("maxZ", minZ + 512);
        json.add("bounds", bounds);
        json.add("viewpoints", VelneRixClient.INSTANCE.gson.toJsonTree(points));
        var chunks = new JsonArray();
        for (var key : coverage) {
            var pair = new JsonArray();
            // Turns a key such as "3,-2" into the pair [3, -2].
            for (var value : key.split(",")) pair.add(Integer.parseInt(value));
            chunks.add(pair);
        }
        json.add("coverage", chunks);
        var assets = new JsonArray();
        addAsset(assets, "map.png");
        // Terrain is listed only when export actually wrote a file.
        if (terrain.export(coverage, minX, minZ)) addAsset(assets, "terrain.json.gz");
        for (var point : points) {
            // Each viewpoint adds one image per Capture.FACES entry inside its id folder; every
            // listed file must exist, since addAsset reads its size and bytes.
            for (var face : Capture.FACES) addAsset(assets, point.id() + "/" + face + ".png");
        }
        json.add("assets", assets);
        Files.writeString(directory.resolve("manifest.json"), VelneRixClient.INSTANCE.gson.toJson(json));
    }

    /**
     * Reads the whole file into memory to hash it; a missing file makes Files.size throw.
     */
    private void addAsset(JsonArray array, String relativePath) throws Exception {
        var path = directory.resolve(relativePath);
        var json = new JsonObject();
        json.addProperty("path", relativePath);
        json.addProperty("bytes", Files.size(path));
        byte[] bytes = Files.readAllBytes(path);
        json.addProperty("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        array.add(json);
    }
}
