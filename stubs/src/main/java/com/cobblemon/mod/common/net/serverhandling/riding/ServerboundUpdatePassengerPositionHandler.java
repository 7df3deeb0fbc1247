// Stand-in for Cobblemon's ServerboundUpdatePassengerPositionHandler: moves the named passenger.
package com.cobblemon.mod.common.net.serverhandling.riding;

import com.cobblemon.mod.common.net.messages.server.riding.ServerboundUpdatePassengerPositionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerboundUpdatePassengerPositionHandler {
    public static final ServerboundUpdatePassengerPositionHandler INSTANCE = new ServerboundUpdatePassengerPositionHandler();

    public void handle(ServerboundUpdatePassengerPositionPacket packet, MinecraftServer server, ServerPlayer player) {
        Entity passenger = ((ServerLevel) player.level()).getEntity(packet.getEntityId());
        Vec3 to = packet.getPosition();
        if (passenger != null) passenger.setPos(to.x, to.y, to.z);
    }
}
