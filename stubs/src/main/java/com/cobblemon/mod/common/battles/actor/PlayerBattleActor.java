// Stand-in for Cobblemon's PlayerBattleActor: a player in a battle.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import net.minecraft.server.level.ServerPlayer;

public class PlayerBattleActor extends BattleActor {
    private final ServerPlayer player;

    public PlayerBattleActor(ServerPlayer player) {
        super(player.getUUID(), ActorType.PLAYER);
        this.player = player;
    }

    public ServerPlayer getEntity() {
        return player;
    }
}
