// Stand-in for Cobblemon's Berry: a berry kind by identifier.
package com.cobblemon.mod.common.api.berry;

import net.minecraft.resources.ResourceLocation;

public class Berry {
    private final ResourceLocation identifier;

    public Berry(ResourceLocation identifier) {
        this.identifier = identifier;
    }

    public ResourceLocation getIdentifier() {
        return identifier;
    }
}
