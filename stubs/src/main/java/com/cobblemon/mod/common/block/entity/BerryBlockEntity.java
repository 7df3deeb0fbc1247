// Stand-in for Cobblemon's BerryBlockEntity: looks its berry up in the registry.
package com.cobblemon.mod.common.block.entity;

import com.cobblemon.mod.common.api.berry.Berries;
import com.cobblemon.mod.common.api.berry.Berry;
import net.minecraft.resources.ResourceLocation;

public class BerryBlockEntity {
    public ResourceLocation berryIdentifier;

    public BerryBlockEntity(ResourceLocation berryIdentifier) {
        this.berryIdentifier = berryIdentifier;
    }

    public Berry berry() {
        return Berries.INSTANCE.getByIdentifier(berryIdentifier);
    }
}
