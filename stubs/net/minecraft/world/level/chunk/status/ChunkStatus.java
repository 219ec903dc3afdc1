// Stand-in of the game's chunk load stages.
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus { FULL }
