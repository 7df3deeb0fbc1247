/*
 * Replaces the client-side decoding of an evolution display so that an unknown species yields null
 * instead of failing. The config flag is read on every call; when it is off, the original decoder
 * runs. When it is on, the injected code reads every field itself and supplies the result, so the
 * original method body never runs.
 */
package com.ixvirel.mixin.bugfix;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.evolution.CobblemonEvolutionDisplay;
import com.cobblemon.mod.common.util.BufferUtilsKt;
import com.ixvirel.config.ConfigManager;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes AddEvolutionPacket.Companion.decodeDisplay$common() tolerate species that are not
 * yet present in the client's species registry.
 * <p>
 * The display data is read from the buffer in full; if the species cannot be resolved,
 * null is returned instead of building the display.
 */
@Mixin(targets = "com.cobblemon.mod.common.net.messages.client.pokemon.update.evolution.AddEvolutionPacket$Companion")
public abstract class EvolutionPacketFixMixin {
    @Unique
    private static final Logger ixvirel$LOGGER = LoggerFactory.getLogger("IxviRel");

    @Inject(method = "decodeDisplay$common", at = @At("HEAD"), cancellable = true, remap = false)
    private void ixvirel$safeDecodeDisplay(RegistryFriendlyByteBuf buffer, CallbackInfoReturnable<Object> cir) {
        // With the patch disabled, returning without setting a value lets Cobblemon's own decoder
        // read the buffer.
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getFixEvolutionPacket()) {
            return;
        }

        // The reads follow the field order of the encoded display: a string id, the species
        // identifier, a varint count, then that many aspect strings. Reordering them would misread
        // everything that follows.
        String id = BufferUtilsKt.readString(buffer);
        ResourceLocation speciesId = BufferUtilsKt.readIdentifier(buffer);
        // The species is looked up before the aspects are read, but the aspect loop still runs on
        // a miss. This leaves the buffer positioned past the whole display.
        Species species = PokemonSpecies.getByIdentifier(speciesId);
        int aspectCount = buffer.readVarInt();
        // A set drops repeated aspect strings, so a count of 3 holding two equal strings yields 2
        // aspects.
        Set<String> aspects = new HashSet<>();
        for (int i = 0; i < aspectCount; i++) {
            aspects.add(BufferUtilsKt.readString(buffer));
        }

        if (species == null) {
            ixvirel$LOGGER.warn(
                "[IxviRel] Species {} not available during evolution packet decode (Cobblemon race condition: species registry not yet populated on client). Skipping evolution display to prevent disconnect.",
                speciesId);
            // Setting null cancels the original decoder and hands null to its caller instead of a
            // display.
            cir.setReturnValue(null);
            return;
        }

        cir.setReturnValue(new CobblemonEvolutionDisplay(id, species, aspects));
    }
}
