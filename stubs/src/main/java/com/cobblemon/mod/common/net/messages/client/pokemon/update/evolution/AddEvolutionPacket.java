// Stand-in for Cobblemon's AddEvolutionPacket: its companion decodes an evolution display (id,
// species identifier, aspects) and fails on a species the registry doesn't know.
package com.cobblemon.mod.common.net.messages.client.pokemon.update.evolution;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.evolution.CobblemonEvolutionDisplay;
import com.cobblemon.mod.common.util.BufferUtilsKt;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import java.util.HashSet;
import java.util.Set;

public class AddEvolutionPacket {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public CobblemonEvolutionDisplay decodeDisplay$common(RegistryFriendlyByteBuf buffer) {
            String id = BufferUtilsKt.readString(buffer);
            ResourceLocation speciesId = BufferUtilsKt.readIdentifier(buffer);
            Species species = PokemonSpecies.getByIdentifier(speciesId);
            if (species == null) throw new IllegalStateException("Unknown species " + speciesId);
            Set<String> aspects = new HashSet<>();
            for (int i = buffer.readVarInt(); i > 0; i--) aspects.add(BufferUtilsKt.readString(buffer));
            return new CobblemonEvolutionDisplay(id, species, aspects);
        }
    }
}
