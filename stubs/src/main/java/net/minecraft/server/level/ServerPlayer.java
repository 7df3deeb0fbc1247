// Stand-in for Minecraft's ServerPlayer: a named player with a connection that keeps what was sent,
// and the system messages it was shown.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerPlayer extends Entity {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    public final List<Component> messages = new CopyOnWriteArrayList<>();
    private final String name;

    public ServerPlayer(ServerLevel level, String name) {
        super(level);
        this.name = name;
    }

    public String getScoreboardName() {
        return name;
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
    }
}
