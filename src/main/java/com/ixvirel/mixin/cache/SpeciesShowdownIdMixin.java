/*
 * Memoizes showdownId on each Species instance, gated by the cacheShowdownId flag. At HEAD it
 * returns the stored string if present. At RETURN it stores the first result, interned. Nothing in
 * this class clears the field, so the first value it stores is returned for the rest of the
 * object's life.
 */
package com.ixvirel.mixin.cache;

import com.cobblemon.mod.common.pokemon.Species;
import com.ixvirel.config.ConfigManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * SpeciesShowdownIdMixin — Cache per Species.showdownId()
 *
 * La cache si riempie al primo accesso e non viene mai invalidata.
 */
@Mixin(Species.class)
public abstract class SpeciesShowdownIdMixin {

    /**
     * Stays null until the first showdownId call completes while the flag is on.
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
            // Stores the result only when the field is empty, so later results never replace it.
            ixvirel$showdownIdCache = cir.getReturnValue().intern();
        }
    }
}
