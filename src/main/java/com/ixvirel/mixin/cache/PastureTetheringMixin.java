/*
 * Speeds up Tethering#getPokemon by remembering the PC slot where the tethered Pokemon was last
 * found. Each call fetches the PC store for the tether's PC id, tries the remembered position
 * first, then scans every box slot by slot. A scan hit updates the remembered position. When the
 * flag is off or there is no server, the original method runs.
 */
package com.ixvirel.mixin.cache;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.pc.PCBox;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.block.entity.PokemonPastureBlockEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.DistributionUtilsKt;
import com.ixvirel.config.ConfigManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * OPTIMIZATION: Cache PokemonPastureBlockEntity.Tethering.getPokemon results
 * Remembers the PC position where the tethered Pokemon was last found and checks it first,
 * falling back to a scan of every box and slot
 */
@Mixin(PokemonPastureBlockEntity.Tethering.class)
public abstract class PastureTetheringMixin {
    /**
     * Per-tether hint, not an owned slot: it can go stale when the Pokemon is moved, so every hit
     * is verified by UUID.
     */
    @Unique
    private PCPosition ixvirel$cachedPosition;

    @Shadow(remap = false)
    public abstract UUID getPcId();
    @Shadow(remap = false)
    public abstract UUID getPokemonId();

    @Inject(method = "getPokemon", at = @At("HEAD"), cancellable = true, remap = false)
    private void ixvirel$optimizedGetPokemon(CallbackInfoReturnable<Pokemon> cir) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCachePastureTethering()) return;

        MinecraftServer server = DistributionUtilsKt.server();
        // Without a running server the PC store cannot be fetched, so the original getPokemon
        // takes over.
        if (server == null) return;
        
        PCStore pcStore = Cobblemon.INSTANCE.getStorage().getPC(getPcId(), server.overworld().registryAccess());

        if (ixvirel$cachedPosition != null) {
            Pokemon pokemon = pcStore.get(ixvirel$cachedPosition);
            // The remembered slot may now be empty or hold a different Pokemon, so the UUID must
            // match before the cached path is trusted.
            if (pokemon != null && pokemon.getUuid().equals(getPokemonId())) {
                cir.setReturnValue(pokemon);
                return;
            }
        }

        List<PCBox> boxes = pcStore.getBoxes();
        for (int boxIndex = 0; boxIndex < boxes.size(); boxIndex++) {
            PCBox box = boxes.get(boxIndex);
            if (box != null) {
                // Each box is walked over 30 slots, mirroring the fixed box size used by the PC
                // iterators.
                for (int slot = 0; slot < 30; slot++) {
                    Pokemon pokemon = box.get(slot);
                    if (pokemon != null && pokemon.getUuid().equals(getPokemonId())) {
                        // If the Pokemon is found at box 2, slot 5, then PCPosition(2, 5) is
                        // stored, and the next call reads that slot directly.
                        ixvirel$cachedPosition = new PCPosition(boxIndex, slot);
                        cir.setReturnValue(pokemon);
                        return;
                    }
                }
            }
        }
        // When no slot holds the Pokemon, null is returned and the original lookup is not
        // attempted; the stale position stays cached.
        cir.setReturnValue(null);
    }
}
