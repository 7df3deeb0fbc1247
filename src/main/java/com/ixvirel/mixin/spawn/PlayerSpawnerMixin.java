package com.ixvirel.mixin.spawn;

import com.cobblemon.mod.common.api.spawning.spawner.PlayerSpawner;
import com.ixvirel.feature.spawnrate.AdaptiveSpawnManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Throttles the player spawner: {@link AdaptiveSpawnManager#spawnPassFactor()} gives the fraction
 * of spawn passes to run, and the remaining passes are skipped by cancelling {@code tick} at HEAD.
 * At {@code factor = 0.5} only every other tick does anything, etc.
 */
@Mixin(value = PlayerSpawner.class, remap = false)
public abstract class PlayerSpawnerMixin {

    /** Accumulator for fractional pass rates: lets us do "half a pass on average" without needing
     *  sub-tick timing. */
    @Unique private double ixvirel$passCredit = 0.0;

    /**
     * Runs before any spawn work in tick; cancelling here skips the whole pass for that tick.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false)
    private void ixvirel$throttleSpawnPass(CallbackInfo ci) {
        final double factor = AdaptiveSpawnManager.INSTANCE.spawnPassFactor();
        // A factor of 1.0 or more runs every pass, and the credit stays untouched so it carries no
        // leftover into a later throttled period.
        if (factor >= 1.0) {
            // Common case early: nothing to do, don't even touch the credit accumulator.
            return;
        }
        // Zero or negative means no passes at all; returning here keeps the credit from going
        // negative or growing without bound.
        if (factor <= 0.0) {
            AdaptiveSpawnManager.INSTANCE.onSpawnPassSkipped();
            ci.cancel();
            return;
        }

        // Note: in-between rates like factor=0.4 skip an uneven number of ticks between passes,
        // since a pass runs whenever the accumulated credit reaches one.
        ixvirel$passCredit += factor;
        // Example: factor 0.4 gives credit 0.4, 0.8, 1.2 (pass, back to 0.2), 0.6, 1.0 (pass, back
        // to 0.0), so passes come after two, then one, skipped ticks.
        if (ixvirel$passCredit < 1.0) {
            AdaptiveSpawnManager.INSTANCE.onSpawnPassSkipped();
            ci.cancel();
        } else {
            // Subtracting one instead of resetting to zero keeps the fractional remainder, so the
            // long-run pass rate matches the factor.
            ixvirel$passCredit -= 1.0;
        }
    }
}
