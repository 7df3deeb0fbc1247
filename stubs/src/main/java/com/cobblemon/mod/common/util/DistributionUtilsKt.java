// Stand-in for Cobblemon's DistributionUtilsKt: the running server, if any.
package com.cobblemon.mod.common.util;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class DistributionUtilsKt {
    private DistributionUtilsKt() {
    }

    public static MinecraftServer server() {
        return ServerLifecycleHooks.getCurrentServer();
    }
}
