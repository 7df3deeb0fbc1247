// Stand-in for Cobblemon's FormData: a named form of a species.
package com.cobblemon.mod.common.pokemon;

public class FormData {
    private final String name;

    public FormData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
