// Stand-in for Cobblemon's CobblemonEvolutionDisplay: what the client shows of an evolution.
package com.cobblemon.mod.common.pokemon.evolution;

import com.cobblemon.mod.common.pokemon.Species;

import java.util.Set;

public class CobblemonEvolutionDisplay {
    private final String id;
    private final Species species;
    private final Set<String> aspects;

    public CobblemonEvolutionDisplay(String id, Species species, Set<String> aspects) {
        this.id = id;
        this.species = species;
        this.aspects = aspects;
    }

    public String getId() {
        return id;
    }

    public Species getSpecies() {
        return species;
    }

    public Set<String> getAspects() {
        return aspects;
    }
}
