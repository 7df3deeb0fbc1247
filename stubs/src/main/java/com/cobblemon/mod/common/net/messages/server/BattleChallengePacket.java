// Stand-in for Cobblemon's BattleChallengePacket: a player challenges the entity with this id.
package com.cobblemon.mod.common.net.messages.server;

public class BattleChallengePacket {
    private final int targetedEntityId;

    public BattleChallengePacket(int targetedEntityId) {
        this.targetedEntityId = targetedEntityId;
    }

    public int getTargetedEntityId() {
        return targetedEntityId;
    }
}
