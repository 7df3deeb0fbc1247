// Stand-in for Cobblemon's SpeciesRegistrySyncPacket: writes each species as its identifier and body.
package com.cobblemon.mod.common.net.messages.client.data;

import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.network.RegistryFriendlyByteBuf;

public class SpeciesRegistrySyncPacket {
    public void encodeEntry(RegistryFriendlyByteBuf buffer, Species entry) {
        buffer.writeResourceLocation(entry.getResourceIdentifier());
        entry.encode(buffer);
    }
}
