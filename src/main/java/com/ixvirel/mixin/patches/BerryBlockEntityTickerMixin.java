/*
 * Gives each BerryBlockEntity a game time of its last growth advance, exposed through the
 * extension interface and stored in the block entity's NBT on save and read back on load, so the
 * value survives unloading and reloading.
 */
package com.ixvirel.mixin.patches;

import com.cobblemon.mod.common.block.entity.BerryBlockEntity;
import com.ixvirel.ext.CobbleoptBerryEntityExt;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Persists the last tick time for accurate delta calculation.
 */
@Mixin(value = BerryBlockEntity.class, remap = false)
public abstract class BerryBlockEntityTickerMixin implements CobbleoptBerryEntityExt {
    
    @Unique
    private static final String COBBLEOPT_LAST_TICK_TIME = "CobbleOptLastTickTime";
    
    /**
     * Zero means no advance recorded yet; the random-tick code then uses an elapsed time of 1
     * instead of the full game time.
     */
    @Unique
    private long ixvirel$lastTickTime = 0L;
    
    @Override
    public long ixvirel$getLastTickTime() {
        return ixvirel$lastTickTime;
    }
    
    @Override
    public void ixvirel$setLastTickTime(long time) {
        this.ixvirel$lastTickTime = time;
    }
    
    /**
     * Runs at TAIL so the key is added after the block entity's own fields are written.
     */
    @Inject(method = "saveAdditional", at = @At("TAIL"), remap = true)
    private void ixvirel$saveLastTickTime(CompoundTag nbt, HolderLookup.Provider registries, CallbackInfo ci) {
        nbt.putLong(COBBLEOPT_LAST_TICK_TIME, this.ixvirel$lastTickTime);
    }
    
    @Inject(method = "loadAdditional", at = @At("TAIL"), remap = true)
    private void ixvirel$loadLastTickTime(CompoundTag nbt, HolderLookup.Provider registries, CallbackInfo ci) {
        // Saves without this key keep the field at 0.
        if (nbt.contains(COBBLEOPT_LAST_TICK_TIME)) {
            this.ixvirel$lastTickTime = nbt.getLong(COBBLEOPT_LAST_TICK_TIME);
        }
    }
}
