package com.ixvirel.mixin.bugfix;

import com.cobblemon.mod.common.net.messages.client.data.SpeciesRegistrySyncPacket;
import com.cobblemon.mod.common.pokemon.Species;
import com.ixvirel.config.ConfigManager;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards SpeciesRegistrySyncPacket#encodeEntry against a species failing to encode.
 * <p>
 * The writer index is saved before the entry is written; if encoding throws, the index
 * is restored so the partially written entry is discarded, and the error is logged.
 */
@Mixin(SpeciesRegistrySyncPacket.class)
public abstract class SpeciesEncodingFixMixin {
    @Unique
    private static final Logger ixvirel$LOGGER = LoggerFactory.getLogger("IxviRel");

    /**
     * Replaces encodeEntry when enabled: the identifier and species body are written here and the
     * original is always cancelled.
     */
    @Inject(method = "encodeEntry", at = @At("HEAD"), cancellable = true, remap = false)
    private void ixvirel$safeEncodeEntry(RegistryFriendlyByteBuf buffer, Species entry, CallbackInfo ci) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getFixSpeciesEncoding()) {
            return;
        }

        // Captured before any bytes of this entry so a failure can truncate back to the end of the
        // previous entry.
        int savedIndex = buffer.writerIndex();
        try {
            // Re-implementing 'encodeEntry':
            buffer.writeResourceLocation(entry.getResourceIdentifier());
            entry.encode(buffer);
            
        } catch (Exception e) {
            // Resetting the writer index drops the identifier and any partial species bytes, so
            // the entry is omitted rather than half written.
            buffer.writerIndex(savedIndex);
            ixvirel$LOGGER.error("[IxviRel] Species {} failed to encode, buffer rolled back to prevent sync corruption", entry.getResourceIdentifier(), e);
        }
        
        ci.cancel(); // Cancel because we replaced the logic
    }
}
