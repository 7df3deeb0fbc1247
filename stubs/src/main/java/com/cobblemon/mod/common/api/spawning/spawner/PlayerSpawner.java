// Stand-in for Cobblemon's PlayerSpawner: each tick is one spawn pass placing a wild Pokemon of a
// registered species 24 to 64 blocks from its player, unless ENTITY_SPAWN cancels it.
package com.cobblemon.mod.common.api.spawning.spawner;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.entity.SpawnEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.List;
import java.util.Random;

public class PlayerSpawner {
    private final ServerPlayer player;
    private final Random random;

    public PlayerSpawner(ServerPlayer player, long seed) {
        this.player = player;
        this.random = new Random(seed);
    }

    /**
     * This stub runs a pass on every call, unlike Cobblemon, whose ticking spawner spawns only
     * once its tick interval has elapsed and the spawn conditions match.
     */
    public void tick() {
        List<Species> species = PokemonSpecies.getSpecies();
        if (species.isEmpty()) return;
        ServerLevel level = (ServerLevel) player.level();
        PokemonEntity entity = new PokemonEntity(level, new Pokemon(species.get(random.nextInt(species.size())), 1 + random.nextInt(50)));
        double angle = random.nextDouble() * Math.PI * 2;
        double distance = 24 + random.nextDouble() * 40;
        Vec3 at = player.position();
        entity.setPos(at.x + Math.cos(angle) * distance, at.y, at.z + Math.sin(angle) * distance);
        SpawnEvent<Entity> event = new SpawnEvent<>(entity);
        CobblemonEvents.ENTITY_SPAWN.post(event);
        if (!event.isCanceled()) level.addFreshEntity(entity);
    }
}
