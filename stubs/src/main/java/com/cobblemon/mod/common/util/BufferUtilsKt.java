// Stand-in for Cobblemon's BufferUtilsKt: string and identifier reads.
package com.cobblemon.mod.common.util;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class BufferUtilsKt {
    private BufferUtilsKt() {
    }

    public static String readString(FriendlyByteBuf buffer) {
        return buffer.readUtf();
    }

    public static ResourceLocation readIdentifier(FriendlyByteBuf buffer) {
        return buffer.readResourceLocation();
    }
}
