// Stand-in for Cobblemon's PCStore: boxes of Pokemon, looked up by position or by id.
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class PCStore implements Iterable<Pokemon> {
    private final List<PCBox> boxes = new ArrayList<>();

    public PCStore(int boxCount) {
        for (int i = 0; i < boxCount; i++) boxes.add(new PCBox());
    }

    public List<PCBox> getBoxes() {
        return boxes;
    }

    public Pokemon get(PCPosition position) {
        return position.getBox() < boxes.size() ? boxes.get(position.getBox()).get(position.getSlot()) : null;
    }

    public Pokemon get(UUID id) {
        for (Pokemon pokemon : this) {
            if (pokemon.getUuid().equals(id)) return pokemon;
        }
        return null;
    }

    @Override
    public Iterator<Pokemon> iterator() {
        List<Pokemon> all = new ArrayList<>();
        for (PCBox box : boxes) box.forEach(all::add);
        return all.iterator();
    }
}
