// Stand-in for NeoForge's PlayerEvent, with StartTracking posted when a player starts tracking an entity.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public abstract class PlayerEvent extends Event {
    /**
     * Holds a ServerPlayer here, whereas NeoForge's PlayerEvent holds any Player.
     */
    private final ServerPlayer player;

    protected PlayerEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getEntity() {
        return player;
    }

    public static class StartTracking extends PlayerEvent {
        private final Entity target;

        public StartTracking(ServerPlayer player, Entity target) {
            super(player);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }
}
