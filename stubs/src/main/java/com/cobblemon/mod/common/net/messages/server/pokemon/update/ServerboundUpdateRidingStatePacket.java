// Stand-in for Cobblemon's ServerboundUpdateRidingStatePacket: the riding state of a ridden entity.
package com.cobblemon.mod.common.net.messages.server.pokemon.update;

public class ServerboundUpdateRidingStatePacket {
    private final int entityId;
    private final String state;

    public ServerboundUpdateRidingStatePacket(int entityId, String state) {
        this.entityId = entityId;
        this.state = state;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getState() {
        return state;
    }
}
