/*
 * Memoizes showdownId on each Pokemon instance. At HEAD it returns the stored string if one
 * exists. At RETURN it stores the first computed result, interned. setSpecies and setForm clear
 * the field at their start, so the next call recomputes it. The cacheShowdownId flag gates only
 * the reads and writes; the clearing always runs.
 */
package com.ixvirel.mixin.cache;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.ixvirel.config.ConfigManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * PokemonShowdownIdMixin — Cache per Pokemon.showdownId()
 *
 * Salva il risultato di showdownId() e lo restituisce direttamente.
 * La cache viene invalidata da setSpecies() e setForm().
 */
@Mixin(Pokemon.class)
public abstract class PokemonShowdownIdMixin {

    /**
     * Null means the next showdownId call runs the original method.
     */
    @Unique private String ixvirel$showdownIdCache;

    @Inject(
        method = "showdownId",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void ixvirel$headShowdownId(
        CallbackInfoReturnable<String> cir
    ) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheShowdownId()) return;
        if (ixvirel$showdownIdCache != null) {
            cir.setReturnValue(ixvirel$showdownIdCache);
        }
    }

    @Inject(
        method = "showdownId",
        at = @At("RETURN"),
        remap = false
    )
    private void ixvirel$returnShowdownId(
        CallbackInfoReturnable<String> cir
    ) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheShowdownId()) return;
        if (ixvirel$showdownIdCache == null) {
            // Interning makes equal ids from different Pokemon share one String instance.
            ixvirel$showdownIdCache = cir.getReturnValue().intern();
        }
    }

    @Inject(
        method = "setSpecies",
        at = @At("HEAD"),
        remap = false
    )
    private void ixvirel$invalidateOnSpecies(
        Species species, CallbackInfo ci
    ) {
        // Cleared before the species changes, so a call made after the setter returns computes the
        // id for the new species.
        ixvirel$showdownIdCache = null;
    }

    @Inject(
        method = "setForm",
        at = @At("HEAD"),
        remap = false
    )
    private void ixvirel$invalidateOnForm(
        FormData form, CallbackInfo ci
    ) {
        // Cleared before the form changes, for the same reason as with setSpecies.
        ixvirel$showdownIdCache = null;
    }
}
