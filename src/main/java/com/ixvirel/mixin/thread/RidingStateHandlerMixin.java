/*
 * Makes Cobblemon's riding state update handler run on the main server thread when the matching
 * config patch is enabled. Calls from other threads are queued instead of being run in place.
 */
package com.ixvirel.mixin.thread;

import com.cobblemon.mod.common.net.messages.server.pokemon.update.ServerboundUpdateRidingStatePacket;
import com.cobblemon.mod.common.net.serverhandling.pokemon.update.ServerboundUpdateRidingStateHandler;
import com.ixvirel.config.ConfigManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerboundUpdateRidingStateHandler.class)
public class RidingStateHandlerMixin {
    /**
     * Ensures that the riding state update is always executed on the main server thread.
     */
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
    private void ixvirel$ensureMainThread(ServerboundUpdateRidingStatePacket packet, MinecraftServer server, ServerPlayer player, CallbackInfo ci) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getThreadSafeRidingState()) {
            return;
        }
        if (!server.isSameThread()) {
            server.execute(() -> ServerboundUpdateRidingStateHandler.INSTANCE.handle(packet, server, player));
            // Cancelling at HEAD stops the off-thread call from running the original body, so the
            // update is applied once, by the queued task, and not twice.
            ci.cancel();
        }
    }
}
