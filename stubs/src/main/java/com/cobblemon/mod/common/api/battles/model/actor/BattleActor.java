// Stand-in for Cobblemon's BattleActor: one participant of a battle.
package com.cobblemon.mod.common.api.battles.model.actor;

import java.util.UUID;

public class BattleActor {
    public enum ActorType { PLAYER, WILD, NPC }

    private final UUID uuid;
    private final ActorType type;

    public BattleActor(UUID uuid, ActorType type) {
        this.uuid = uuid;
        this.type = type;
    }

    public UUID getUuid() {
        return uuid;
    }

    public ActorType getType() {
        return type;
    }
}
