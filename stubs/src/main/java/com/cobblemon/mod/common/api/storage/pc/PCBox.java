// Stand-in for Cobblemon's PCBox: 30 slots; iterating gives the occupied ones in order.
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

public class PCBox implements Iterable<Pokemon> {
    private final Pokemon[] pokemon = new Pokemon[30];

    public Pokemon get(int slot) {
        return pokemon[slot];
    }

    public void set(int slot, Pokemon value) {
        pokemon[slot] = value;
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return Arrays.stream(pokemon).filter(Objects::nonNull).toList().iterator();
    }
}
