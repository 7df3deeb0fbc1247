/*
 * Moves Cobblemon's battle challenge packet handling onto the server's main thread when the config
 * patch is on. A call arriving on another thread is queued with server.execute, and the original
 * body is cancelled.
 */
package com.ixvirel.mixin.thread;

import com.cobblemon.mod.common.net.messages.server.BattleChallengePacket;
import com.cobblemon.mod.common.net.serverhandling.ChallengeHandler;
import com.ixvirel.config.ConfigManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChallengeHandler.class)
public class ChallengeHandlerMixin {
    /**
     * Ensures that the battle challenge is always executed on the main server thread.
     */
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
    private void ixvirel$ensureMainThread(BattleChallengePacket packet, MinecraftServer server, ServerPlayer player, CallbackInfo ci) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getThreadSafeBattleChallenge()) {
            return;
        }
        if (!server.isSameThread()) {
            // The queued call re-enters this injector on the main thread, where isSameThread is
            // true, so it falls through to the original handler instead of queuing again.
            server.execute(() -> ChallengeHandler.INSTANCE.handle(packet, server, player));
            ci.cancel();
        }
    }
}
