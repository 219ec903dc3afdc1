// Stand-in of the game's block states: the few blocks of the stand-in terrain, each with its map colour.
package net.minecraft.world.level.block.state;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    public static final BlockState AIR = new BlockState("air", "", 0);
    public static final BlockState WATER = new BlockState("water", "[level=0]", 0x4040FF);
    public static final BlockState GRASS = new BlockState("grass_block", "[snowy=false]", 0x7FB238);
    public static final BlockState SAND = new BlockState("sand", "", 0xF7E9A3);
    public static final BlockState DIRT = new BlockState("dirt", "", 0x976D4D);
    public static final BlockState STONE = new BlockState("stone", "", 0x707070);
    private final String id;
    private final String properties;
    private final MapColor color;

    private BlockState(String id, String properties, int color) {
        this.id = id;
        this.properties = properties;
        this.color = new MapColor(color);
    }

    /**
     * Ignores level and position; the game asks the block, which may use them.
     */
    public MapColor getMapColor(ClientLevel level, BlockPos pos) { return color; }
    public boolean isAir() { return this == AIR; }
    @Override public String toString() { return "Block{minecraft:" + id + "}" + properties; }
}
