// Stand-in for Cobblemon's CobblemonEvents: the entity spawn event.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.entity.SpawnEvent;
import com.cobblemon.mod.common.api.reactive.EventObservable;
import net.minecraft.world.entity.Entity;

public final class CobblemonEvents {
    public static final EventObservable<SpawnEvent<Entity>> ENTITY_SPAWN = new EventObservable<>();

    private CobblemonEvents() {
    }
}
