// Stand-in for Minecraft's Entity: id, position, level, age, motion and removal.
package net.minecraft.world.entity;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Entity implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;
    public int tickCount;
    public boolean hasImpulse;

    public Entity(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition().getX() >> 4, blockPosition().getZ() >> 4);
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    public void tick() {
        tickCount++;
    }

    /** A source for commands run as this entity, at its current position, without permissions. */
    public CommandSourceStack createCommandSourceStack() {
        // Permission level is always 0 here, players included; Minecraft gives a player's source
        // that player's op level.
        return new CommandSourceStack(this, position, 0, this);
    }

    @Override
    public void sendSystemMessage(Component message) {
    }
}
