/*
 * Keeps the recall of a sent-out Pokémon on the main server thread when the recall patch is
 * enabled, reaching the server through the state's entity.
 */
package com.ixvirel.mixin.thread;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import com.ixvirel.config.ConfigManager;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SentOutState.class)
public abstract class SentOutStateMixin {
    /**
     * Ensures that the recall is always executed on the main server thread.
     */
    @Inject(method = "recall", at = @At("HEAD"), cancellable = true, remap = false)
    private void ixvirel$ensureMainThreadRecall(CallbackInfo ci) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getThreadSafeRecall()) {
            return;
        }
        SentOutState self = (SentOutState) (Object) this;
        PokemonEntity entity = self.getEntity();
        // With no entity or no server there is no thread to hand off to, so the recall runs where
        // it was called.
        if (entity == null) {
            return;
        }

        MinecraftServer server = entity.getServer();
        if (server == null) {
            return;
        }

        if (!server.isSameThread()) {
            // The queued recall re-enters this injector on the main thread, where it passes
            // straight through to the original body.
            server.execute(self::recall);
            ci.cancel();
        }
    }
}
