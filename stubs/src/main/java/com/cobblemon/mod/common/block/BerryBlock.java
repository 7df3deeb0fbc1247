// Stand-in for Cobblemon's BerryBlock: looks its berry up in the registry.
package com.cobblemon.mod.common.block;

import com.cobblemon.mod.common.api.berry.Berries;
import com.cobblemon.mod.common.api.berry.Berry;
import net.minecraft.resources.ResourceLocation;

public class BerryBlock {
    private final ResourceLocation berryIdentifier;

    public BerryBlock(ResourceLocation berryIdentifier) {
        this.berryIdentifier = berryIdentifier;
    }

    public Berry berry() {
        return Berries.INSTANCE.getByIdentifier(berryIdentifier);
    }
}
