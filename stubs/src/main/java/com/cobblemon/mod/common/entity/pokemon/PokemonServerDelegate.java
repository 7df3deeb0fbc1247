// Stand-in for Cobblemon's PokemonServerDelegate: syncs the entity's tracked data from its Pokemon.
package com.cobblemon.mod.common.entity.pokemon;

public class PokemonServerDelegate {
    private int ticks;
    private String syncedSpecies;

    public void tick(PokemonEntity entity) {
        ticks++;
        syncedSpecies = entity.getPokemon().getSpecies().getName();
    }

    public int getTicks() {
        return ticks;
    }

    public String getSyncedSpecies() {
        return syncedSpecies;
    }
}
