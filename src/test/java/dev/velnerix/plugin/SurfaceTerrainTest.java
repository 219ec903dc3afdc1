/*
 * Checks SurfaceTerrain's chunk snapshots: blocks added between begin and finish(key) are kept
 * under that key. export writes the blocks of the listed keys that exist into terrain.json.gz,
 * together with bounds and coverage, and reports whether it wrote anything.
 */
package dev.velnerix.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurfaceTerrainTest {
    @Test void exportMergesTheChunkSnapshotsThatExist(@TempDir Path directory) throws Exception {
        SurfaceTerrain terrain = new SurfaceTerrain(directory);
        // This block is added before any begin, and the expected export does not include it.
        terrain.add(0, 0, 0, "Block{minecraft:stone}");
        terrain.begin();
        terrain.add(1, 64, 2, "Block{minecraft:oak_log}[axis=y]");
        terrain.add(1, 63, 2, "Block{othermod:thing}");
        // Of the three blocks in snapshot "10,0", the expected export keeps only oak_log, with the
        // Block{} wrapper removed and its properties kept.
        terrain.add(1, 62, 2, "Block{minecraft:Stone}");
        terrain.finish("10,0");
        terrain.begin();
        terrain.add(20, 70, 5, "Block{minecraft:stone}");
        terrain.finish("2,0");
        assertTrue(terrain.has("10,0"));
        assertFalse(terrain.has("3,0"));

        // "3,0" was never finished, so it is skipped without failing the export.
        assertTrue(terrain.export(Set.of("2,0", "10,0", "3,0"), -256, 512));
        JsonObject export;
        try (var reader = new InputStreamReader(new GZIPInputStream(Files.newInputStream(directory.resolve("terrain.json.gz"))))) {
            export = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Each max is its min plus 512, so -256 gives 256 and 512 gives 1024.
        assertEquals("{\"minX\":-256,\"minZ\":512,\"maxX\":256,\"maxZ\":1024}", export.get("bounds").toString());
        assertEquals("[[1,64,2,\"minecraft:oak_log[axis=y]\"],[20,70,5,\"minecraft:stone\"]]", export.get("blocks").toString());
        // Coverage lists only the snapshots that exist, so "3,0" is left out.
        assertEquals("[[10,0],[2,0]]", export.get("coverage").toString());
    }

    @Test void exportWithoutBlocksKeepsThePreviousExport(@TempDir Path directory) throws Exception {
        SurfaceTerrain terrain = new SurfaceTerrain(directory);
        // With no snapshots at all, export writes nothing and returns false.
        assertFalse(terrain.export(Set.of("0,0"), 0, 0));
        terrain.begin();
        // This snapshot exists but holds no blocks, which still counts as nothing to export.
        terrain.finish("0,0");
        Files.writeString(directory.resolve("terrain.json.gz"), "previous");
        assertFalse(terrain.export(Set.of("0,0"), 0, 0));
        assertEquals("previous", Files.readString(directory.resolve("terrain.json.gz")));
        // A refused export must leave the previous file unchanged and no temporary file beside it.
        assertFalse(Files.exists(directory.resolve("terrain.json.gz.tmp")));
    }
}
