// Stand-in for Cobblemon's Pokemon: species, form, level and shininess of one Pokemon.
package com.cobblemon.mod.common.pokemon;

import java.util.UUID;

public class Pokemon {
    private final UUID uuid = UUID.randomUUID();
    private Species species;
    private FormData form;
    private int level;
    private boolean shiny;

    public Pokemon(Species species, int level) {
        this.species = species;
        this.level = level;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public void setSpecies(Species species) {
        this.species = species;
        this.form = null;
    }

    public FormData getForm() {
        return form;
    }

    public void setForm(FormData form) {
        this.form = form;
    }

    public int getLevel() {
        return level;
    }

    public boolean getShiny() {
        return shiny;
    }

    public void setShiny(boolean shiny) {
        this.shiny = shiny;
    }

    public boolean isLegendary() {
        return species.getLabels().contains("legendary");
    }

    public boolean isMythical() {
        return species.getLabels().contains("mythical");
    }

    public boolean isUltraBeast() {
        return species.getLabels().contains("ultra_beast");
    }

    /** The species' id, then "-" and the form's name in the same spelling unless the form is the base one. */
    public String showdownId() {
        if (form == null) return species.showdownId();
        return species.showdownId() + "-" + Species.showdownName(form.getName());
    }
}
