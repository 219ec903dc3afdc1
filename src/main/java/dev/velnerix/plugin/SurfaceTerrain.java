/*
 * Buffers one chunk's blocks between begin and finish, then writes them as a gzipped JSON array
 * under terrain-chunks. export merges the chunk files named in the coverage set into one gzipped
 * terrain.json.gz with bounds, a block list and the coverage pairs. Both writers write a .tmp file
 * first and move it into place.
 */
package dev.velnerix.plugin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stores terrain snapshots per scanned chunk and merges them into one export.
 */
public final class SurfaceTerrain {
    /**
     * Only the minecraft namespace, with an optional bracketed property list.
     */
    private static final Pattern BLOCK_STATE =
        Pattern.compile("minecraft:[a-z0-9_]+(\\[[a-z0-9_=,]+\\])?");
    private final Path directory;
    private final Gson gson = new Gson();
    private JsonArray current;

    public SurfaceTerrain(Path directory) { this.directory = directory; }

    private Path chunk(String key) {
        // Key "3,-2" maps to terrain-chunks/3_-2.json.gz.
        return directory.resolve("terrain-chunks").resolve(key.replace(',', '_') + ".json.gz");
    }

    public boolean has(String key) { return Files.isRegularFile(chunk(key)); }

    public void begin() { current = new JsonArray(); }

    public void add(int x, int y, int z, String state) {
        // Calls outside begin and finish are ignored.
        if (current == null) return;
        // A string like "Block{minecraft:stone}" becomes "minecraft:stone"; bracketed properties
        // stay.
        state = state.replace("Block{", "").replace("}", "");
        // States that do not fit the pattern, such as other namespaces, are dropped.
        if (!BLOCK_STATE.matcher(state).matches()) return;
        JsonArray block = new JsonArray();
        block.add(x); block.add(y); block.add(z); block.add(state);
        current.add(block);
    }

    public void finish(String key) throws IOException {
        Path file = chunk(key);
        Files.createDirectories(file.getParent());
        // Writing to a temporary file and moving it means has only sees complete snapshots.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (var out = new OutputStreamWriter(new GZIPOutputStream(
                Files.newOutputStream(tmp)), StandardCharsets.UTF_8)) {
            gson.toJson(current, out);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        // Later add calls are ignored until the next begin.
        current = null;
    }

    public boolean export(Set<String> coverage, int minX, int minZ)
            throws IOException {
        // Only keys with a file are merged; string sorting puts "10,0" before "2,0".
        var keys = coverage.stream().filter(this::has).sorted().toList();
        if (keys.isEmpty()) return false;
        Path target = directory.resolve("terrain.json.gz");
        Path tmp = directory.resolve("terrain.json.gz.tmp");
        int blocks = 0;
        try (var writer = new JsonWriter(new OutputStreamWriter(new GZIPOutputStream(
                Files.newOutputStream(tmp)), StandardCharsets.UTF_8))) {
            writer.beginObject().name("bounds").beginObject()
                .name("minX").value(minX).name("minZ").value(minZ)
                .name("maxX").value(minX + 512).name("maxZ").value(minZ + 512).endObject();
            writer.name("blocks").beginArray();
            for (String key : keys) {
                try (var reader = new InputStreamReader(
                        new GZIPInputStream(Files.newInputStream(chunk(key))),
                        StandardCharsets.UTF_8)) {
                    for (JsonElement element
                            : JsonParser.parseReader(reader).getAsJsonArray()) {
                        // Blocks are streamed out one at a time, so only one chunk's array is held
                        // in memory.
                        gson.toJson(element, writer);
                        blocks++;
                    }
                }
            }
            writer.endArray().name("coverage").beginArray();
            for (String key : keys) {
                String[] xz = key.split(",");
                writer.beginArray().value(Integer.parseInt(xz[0]))
                    .value(Integer.parseInt(xz[1])).endArray();
            }
            writer.endArray().endObject();
        }
        // Nothing is exported when no blocks were found; the caller then lists no terrain asset.
        if (blocks == 0) { Files.deleteIfExists(tmp); return false; }
        // The 50 MiB limit applies to the compressed file, and the previous export stays in place.
        if (Files.size(tmp) > 50L * 1024 * 1024) {
            Files.deleteIfExists(tmp);
            throw new IOException("Terrain snapshot exceeds 50 MiB");
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }
}
