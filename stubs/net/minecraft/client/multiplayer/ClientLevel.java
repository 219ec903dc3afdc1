// Stand-in of the game's level: a deterministic terrain whose ground rises and falls with x and z (grass,
// sand near the sea, dirt, stone), water up to sea level and air above. Only chunks within 2 of the player's
// are loaded.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientLevel {
    public static final int SEA_LEVEL = 62;
    private final Dimension dimension;

    public ClientLevel(Identifier dimension) { this.dimension = new Dimension(dimension); }

    public record Dimension(Identifier identifier) {}

    public record Chunk(int x, int z) {}

    public Dimension dimension() { return dimension; }

    public int getMinY() { return -64; }

    /** The y of the top solid block of a column. */
    public static int ground(int x, int z) { return 64 + (int) Math.round(6 * Math.sin(x / 24.0) + 5 * Math.cos(z / 19.0)); }

    /** WORLD_SURFACE: the first y above the top block that is not air. */
    public int getHeight(Heightmap.Types type, int x, int z) { return Math.max(ground(x, z), SEA_LEVEL) + 1; }

    public BlockState getBlockState(BlockPos pos) {
        int ground = ground(pos.getX(), pos.getZ());
        int y = pos.getY();
        if (y < getMinY() || y > Math.max(ground, SEA_LEVEL)) return BlockState.AIR;
        if (y > ground) return BlockState.WATER;
        if (y == ground) return ground <= SEA_LEVEL + 1 ? BlockState.SAND : BlockState.GRASS;
        return y > ground - 4 ? BlockState.DIRT : BlockState.STONE;
    }

    public Chunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        LocalPlayer player = Minecraft.getInstance().player;
        boolean loaded = player != null && Math.abs(x - Math.floorDiv(player.getBlockX(), 16)) <= 2
            && Math.abs(z - Math.floorDiv(player.getBlockZ(), 16)) <= 2;
        return loaded ? new Chunk(x, z) : null;
    }
}
