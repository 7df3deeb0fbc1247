// Stand-in for Cobblemon's ServerboundUpdatePassengerPositionPacket: where a passenger now sits.
package com.cobblemon.mod.common.net.messages.server.riding;

import net.minecraft.world.phys.Vec3;

public class ServerboundUpdatePassengerPositionPacket {
    private final int entityId;
    private final Vec3 position;

    public ServerboundUpdatePassengerPositionPacket(int entityId, Vec3 position) {
        this.entityId = entityId;
        this.position = position;
    }

    public int getEntityId() {
        return entityId;
    }

    public Vec3 getPosition() {
        return position;
    }
}
