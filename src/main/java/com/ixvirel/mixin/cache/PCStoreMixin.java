package com.ixvirel.mixin.cache;

import com.cobblemon.mod.common.api.storage.pc.PCBox;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.ixvirel.config.ConfigManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * OPTIMIZATION: Fast PCStore iterator
 * Replaces the store iterator with one that walks every box and its 30 slots by index,
 * skipping empty boxes and slots
 */
@Mixin(PCStore.class)
public abstract class PCStoreMixin {
    @Shadow(remap = false)
    public abstract List<PCBox> getBoxes();

    @Inject(method = "iterator", at = @At("HEAD"), cancellable = true, remap = false)
    private void ixvirel$fastIterator(CallbackInfoReturnable<Iterator<Pokemon>> cir) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCachePcIterators()) return;
        
        // The boxes list is read once here, not on every step of the iterator.
        List<PCBox> boxes = getBoxes();
        if (boxes == null || boxes.isEmpty()) {
            cir.setReturnValue(Collections.emptyIterator());
            return;
        }
        
        cir.setReturnValue(new Iterator<Pokemon>() {
            private int boxIndex = 0;
            private int slotIndex = 0;
            private Pokemon next;

            @Override
            public boolean hasNext() {
                if (next != null) return true;
                // Null boxes are skipped whole; after a box's 30 slots, the slot index resets for
                // the next box.
                while (boxIndex < boxes.size()) {
                    PCBox box = boxes.get(boxIndex);
                    if (box != null) {
                        // Like the box iterator, a Pokemon found here is kept until next takes it.
                        while (slotIndex < 30) {
                            next = box.get(slotIndex++);
                            if (next != null) return true;
                        }
                    }
                    boxIndex++;
                    slotIndex = 0;
                }
                return false;
            }

            @Override
            public Pokemon next() {
                if (!hasNext()) throw new NoSuchElementException();
                Pokemon pokemon = next;
                next = null;
                return pokemon;
            }
        });
    }
}
