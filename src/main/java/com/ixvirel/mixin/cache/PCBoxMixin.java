package com.ixvirel.mixin.cache;

import com.cobblemon.mod.common.api.storage.pc.PCBox;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.ixvirel.config.ConfigManager;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * OPTIMIZATION: Fast PCBox iterator
 * Replaces the box iterator with one that walks the 30 slots by index and skips empty ones
 */
@Mixin(PCBox.class)
public abstract class PCBoxMixin {
    @Shadow(remap = false)
    public abstract Pokemon get(int index);

    @Inject(method = "iterator", at = @At("HEAD"), cancellable = true, remap = false)
    private void ixvirel$fastIterator(CallbackInfoReturnable<Iterator<Pokemon>> cir) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCachePcIterators()) return;
        
        // Slots 0 to 29 are read through get, empty slots skipped; remove is not supported.
        cir.setReturnValue(new Iterator<Pokemon>() {
            private int index = 0;
            private Pokemon next;

            @Override
            public boolean hasNext() {
                // A Pokemon found and not yet taken by next is kept, so calling hasNext again
                // answers the same without moving on.
                if (next != null) return true;
                while (index < 30) {
                    next = get(index++);
                    if (next != null) return true;
                }
                return false;
            }

            @Override
            public Pokemon next() {
                // Takes the Pokemon hasNext finds, so next works without hasNext and throws
                // once the slots are used up.
                if (!hasNext()) throw new NoSuchElementException();
                Pokemon pokemon = next;
                next = null;
                return pokemon;
            }
        });
    }
}
