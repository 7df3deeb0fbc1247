// Stand-in for Cobblemon's SentOutState: a Pokemon out in the world as its entity.
package com.cobblemon.mod.common.pokemon.activestate;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

public class SentOutState {
    private final PokemonEntity entity;

    public SentOutState(PokemonEntity entity) {
        this.entity = entity;
    }

    public PokemonEntity getEntity() {
        return entity;
    }

    /** Takes the Pokemon back: its entity leaves the level. */
    public void recall() {
        if (!entity.isRemoved()) entity.discard();
    }
}
