// Stand-in for Cobblemon's PokemonPastureBlockEntity: only its Tethering, a PC Pokemon let out to pasture.
package com.cobblemon.mod.common.block.entity;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.DistributionUtilsKt;
import net.minecraft.server.MinecraftServer;

import java.util.UUID;

public class PokemonPastureBlockEntity {
    public static class Tethering {
        private final UUID pcId;
        private final UUID pokemonId;

        public Tethering(UUID pcId, UUID pokemonId) {
            this.pcId = pcId;
            this.pokemonId = pokemonId;
        }

        public UUID getPcId() {
            return pcId;
        }

        public UUID getPokemonId() {
            return pokemonId;
        }

        /** The tethered Pokemon, found by id in its owner's PC. */
        public Pokemon getPokemon() {
            MinecraftServer server = DistributionUtilsKt.server();
            if (server == null) return null;
            return Cobblemon.INSTANCE.getStorage().getPC(pcId, server.overworld().registryAccess()).get(pokemonId);
        }
    }
}
