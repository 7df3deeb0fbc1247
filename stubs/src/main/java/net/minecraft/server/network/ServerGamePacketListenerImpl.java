// Stand-in for Minecraft's ServerGamePacketListenerImpl: keeps every packet sent to the player.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerGamePacketListenerImpl {
    public final List<Packet<?>> sent = new CopyOnWriteArrayList<>();

    public void send(Packet<?> packet) {
        sent.add(packet);
    }
}
