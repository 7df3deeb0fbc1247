// Stand-in for Minecraft's CommandSource: where command output goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);
}
