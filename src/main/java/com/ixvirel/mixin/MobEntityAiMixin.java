/*
 * Intercepts the server-side AI step of every mob, but acts only on Pokemon entities; all other
 * mobs run their AI unchanged. The freeze check runs before the throttle check. A frozen Pokemon
 * loses its path and its horizontal motion, and its AI step is skipped. A Pokemon that is not
 * frozen may still have its AI step skipped when the throttle manager says so.
 */
package com.ixvirel.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.ixvirel.feature.aifreeze.AiFreezeManager;
import com.ixvirel.feature.tickthrottle.TickThrottleManager;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class MobEntityAiMixin {
    @Inject(method = "customServerAiStep", at = @At("HEAD"), cancellable = true)
    private void ixvirel$onCustomServerAiStep(CallbackInfo ci) {
        if ((Object) this instanceof PokemonEntity self) {
            // AI Freeze check
            if (AiFreezeManager.INSTANCE.shouldFreezeAi(self)) {
                 // Navigation is stopped only while a path is still in progress.
                 if (!self.getNavigation().isDone()) {
                     self.getNavigation().stop();
                 }
                 // Stop horizontal movement, keep vertical velocity
                 Vec3 vel = self.getDeltaMovement();
                 // Vertical speed is kept, so a frozen Pokemon still falls or lands; the write
                 // happens only when there is horizontal motion to clear.
                 if (vel.x != 0 || vel.z != 0) {
                     self.setDeltaMovement(0, vel.y, 0);
                     // Flags the motion as changed so the zeroed velocity is sent on to clients.
                     self.hasImpulse = true;
                 }
                 
                 // Cancelling skips the rest of customServerAiStep, and the return keeps the
                 // throttle check from running on a frozen Pokemon.
                 ci.cancel();
                 return;
            }

            // Tick Throttle check
            if (TickThrottleManager.INSTANCE.shouldSkipTick(self)) {
                ci.cancel();
            }
        }
    }
}
