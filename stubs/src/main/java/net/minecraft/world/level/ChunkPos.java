// Stand-in for Minecraft's ChunkPos: a 16x16 column.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public int getChessboardDistance(ChunkPos other) {
        return Math.max(Math.abs(x - other.x), Math.abs(z - other.z));
    }
}
