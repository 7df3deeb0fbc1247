/*
 * Reroutes Cobblemon's passenger position update handling to the main server thread, gated by a
 * config flag read on every call.
 */
package com.ixvirel.mixin.thread;

import com.cobblemon.mod.common.net.messages.server.riding.ServerboundUpdatePassengerPositionPacket;
import com.cobblemon.mod.common.net.serverhandling.riding.ServerboundUpdatePassengerPositionHandler;
import com.ixvirel.config.ConfigManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerboundUpdatePassengerPositionHandler.class)
public class PassengerPositionHandlerMixin {
    /**
     * Ensures that the passenger position update is always executed on the main server thread.
     */
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
    private void ixvirel$ensureMainThread(ServerboundUpdatePassengerPositionPacket packet, MinecraftServer server, ServerPlayer player, CallbackInfo ci) {
        // With the flag off, the handler runs unchanged on whatever thread called it.
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getThreadSafePassengerPosition()) {
            return;
        }
        if (!server.isSameThread()) {
            // Rescheduling the same packet, server and player through the handler singleton
            // re-enters this injector on the main thread, which then passes through to the
            // original body.
            server.execute(() -> ServerboundUpdatePassengerPositionHandler.INSTANCE.handle(packet, server, player));
            ci.cancel();
        }
    }
}
