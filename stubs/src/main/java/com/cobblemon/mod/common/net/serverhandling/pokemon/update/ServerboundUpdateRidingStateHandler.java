// Stand-in for Cobblemon's ServerboundUpdateRidingStateHandler: sets the riding state of the named Pokemon.
package com.cobblemon.mod.common.net.serverhandling.pokemon.update;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.server.pokemon.update.ServerboundUpdateRidingStatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class ServerboundUpdateRidingStateHandler {
    public static final ServerboundUpdateRidingStateHandler INSTANCE = new ServerboundUpdateRidingStateHandler();

    public void handle(ServerboundUpdateRidingStatePacket packet, MinecraftServer server, ServerPlayer player) {
        if (((ServerLevel) player.level()).getEntity(packet.getEntityId()) instanceof PokemonEntity pokemon) {
            pokemon.setRidingState(packet.getState());
        }
    }
}
