/*
 * Memoises BerryBlock#berry per block instance. While the config flag is on, the first non-null
 * Berries lookup is stored and returned on every later call.
 */
package com.ixvirel.mixin.cache;

import com.cobblemon.mod.common.api.berry.Berries;
import com.cobblemon.mod.common.api.berry.Berry;
import com.cobblemon.mod.common.block.BerryBlock;
import com.ixvirel.config.ConfigManager;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * OPTIMIZATION: Cache berry lookup in BerryBlock
 * Eliminates repeated registry lookups for berry data
 */
@Mixin(BerryBlock.class)
public abstract class BerryBlockMixin {
    /**
     * The identifier is final, so it is fixed once the block is built and any cached berry always
     * matches it.
     */
    @Shadow(remap = false)
    @Final
    private ResourceLocation berryIdentifier;
    @Unique
    private Berry ixvirel$cachedBerry;

    @Inject(method = "berry", at = @At("HEAD"), cancellable = true, remap = false)
    private void ixvirel$cacheBerry(CallbackInfoReturnable<Berry> cir) {
        // With the flag off, the original method does the lookup on every call, and the cache is
        // neither read nor filled.
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBerryLookup()) return;
        if (ixvirel$cachedBerry == null) {
            // A missing berry leaves the cache null, and the next call looks it up again.
            ixvirel$cachedBerry = Berries.INSTANCE.getByIdentifier(berryIdentifier);
        }
        cir.setReturnValue(ixvirel$cachedBerry);
    }
}
