// Stand-in for Minecraft's ServerLevel: its entities and players, lookups, tracking events, and a
// tick that runs the custom spawners and then every entity.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ServerLevel extends Level {
    private final Map<Integer, Entity> entities = new HashMap<>();
    private final List<Entity> entityOrder = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    /** Run at the start of each level tick, before the entities (Cobblemon's spawners hang here). */
    public final List<Runnable> customSpawners = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(server, dimension);
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Iterable<Entity> getAllEntities() {
        return entityOrder;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entityOrder) {
            // Only the entity's position is tested here, not its bounding box as in Minecraft.
            if (type.isInstance(entity) && box.contains(entity.position()) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Adds the entity; posts EntityJoinLevelEvent, then StartTracking for each player in view. */
    public boolean addFreshEntity(Entity entity) {
        // The event's cancellation is ignored and the entity is always added, whereas NeoForge
        // leaves out an entity whose join event was cancelled.
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        entities.put(entity.getId(), entity);
        entityOrder.add(entity);
        if (entity instanceof ServerPlayer player) players.add(player);
        for (ServerPlayer player : chunkSource.chunkMap.getPlayers(entity.chunkPosition(), false)) {
            if (player != entity) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
        }
        return true;
    }

    @Override
    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
        entityOrder.remove(entity);
        players.remove(entity);
    }

    public void tick() {
        customSpawners.forEach(Runnable::run);
        for (Entity entity : List.copyOf(entityOrder)) {
            if (!entity.isRemoved()) entity.tick();
        }
    }
}
