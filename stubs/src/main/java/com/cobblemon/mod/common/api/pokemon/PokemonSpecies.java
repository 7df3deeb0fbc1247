// Stand-in for Cobblemon's PokemonSpecies: the species registry.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.resources.ResourceLocation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PokemonSpecies {
    private static final Map<ResourceLocation, Species> SPECIES = new ConcurrentHashMap<>();

    private PokemonSpecies() {
    }

    public static Species register(Species species) {
        SPECIES.put(species.getResourceIdentifier(), species);
        return species;
    }

    public static Species getByIdentifier(ResourceLocation identifier) {
        return SPECIES.get(identifier);
    }

    public static List<Species> getSpecies() {
        return List.copyOf(SPECIES.values());
    }
}
