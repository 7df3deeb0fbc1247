// Stand-in for Cobblemon's ChallengeHandler: tells the challenged entity who challenged it.
package com.cobblemon.mod.common.net.serverhandling;

import com.cobblemon.mod.common.net.messages.server.BattleChallengePacket;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class ChallengeHandler {
    public static final ChallengeHandler INSTANCE = new ChallengeHandler();

    /**
     * This stub only messages the target, while Cobblemon checks the target and then starts or
     * requests a battle.
     */
    public void handle(BattleChallengePacket packet, MinecraftServer server, ServerPlayer player) {
        Entity target = ((ServerLevel) player.level()).getEntity(packet.getTargetedEntityId());
        if (target != null) target.sendSystemMessage(Component.literal(player.getScoreboardName() + " has challenged you to a battle"));
    }
}
