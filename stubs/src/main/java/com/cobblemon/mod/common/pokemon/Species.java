// Stand-in for Cobblemon's Species: name, dex number and labels such as "legendary".
package com.cobblemon.mod.common.pokemon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import java.util.Set;

public class Species {
    private final ResourceLocation resourceIdentifier;
    private final int nationalPokedexNumber;
    private final Set<String> labels;
    private String name;

    public Species(String name, int nationalPokedexNumber, String... labels) {
        this.name = name;
        this.nationalPokedexNumber = nationalPokedexNumber;
        this.labels = Set.of(labels);
        this.resourceIdentifier = ResourceLocation.fromNamespaceAndPath("cobblemon", showdownName(name));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public ResourceLocation getResourceIdentifier() {
        return resourceIdentifier;
    }

    public String showdownId() {
        return showdownName(name);
    }

    /** A name in lower case with everything but letters and digits dropped. */
    static String showdownName(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(nationalPokedexNumber);
        buffer.writeUtf(name);
        buffer.writeVarInt(labels.size());
        labels.forEach(buffer::writeUtf);
    }
}
