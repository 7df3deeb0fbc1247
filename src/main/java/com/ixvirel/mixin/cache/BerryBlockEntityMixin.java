/*
 * Memoises BerryBlockEntity#berry in a per-instance field. While the config flag is on, the first
 * lookup whose result is non-null is stored, and every later call returns it without going back to
 * Berries.
 */
package com.ixvirel.mixin.cache;

import com.cobblemon.mod.common.api.berry.Berries;
import com.cobblemon.mod.common.api.berry.Berry;
import com.cobblemon.mod.common.block.entity.BerryBlockEntity;
import com.ixvirel.config.ConfigManager;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * OPTIMIZATION: Cache berry lookup in BerryBlockEntity
 * Eliminates repeated registry lookups for berry data
 */
@Mixin(BerryBlockEntity.class)
public abstract class BerryBlockEntityMixin {
    /**
     * The berry identifier of this block entity, read only while nothing is cached yet.
     */
    @Shadow
    public ResourceLocation berryIdentifier;
    @Unique
    private Berry ixvirel$cachedBerry;

    @Inject(method = "berry", at = @At("HEAD"), cancellable = true, remap = false)
    private void ixvirel$cacheBerry(CallbackInfoReturnable<Berry> cir) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBerryLookup()) return;
        // A null lookup result is not stored, so an identifier with no berry is looked up again on
        // each call.
        if (ixvirel$cachedBerry == null) {
            ixvirel$cachedBerry = Berries.INSTANCE.getByIdentifier(berryIdentifier);
        }
        // Once set, the cached berry is returned without reading berryIdentifier again.
        cir.setReturnValue(ixvirel$cachedBerry);
    }
}
