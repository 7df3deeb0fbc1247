// Stand-in for Cobblemon's Berries: the berry registry.
package com.cobblemon.mod.common.api.berry;

import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Berries {
    public static final Berries INSTANCE = new Berries();
    private final Map<ResourceLocation, Berry> berries = new ConcurrentHashMap<>();

    public void register(Berry berry) {
        berries.put(berry.getIdentifier(), berry);
    }

    public Berry getByIdentifier(ResourceLocation identifier) {
        return berries.get(identifier);
    }
}
