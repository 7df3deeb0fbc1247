// Stand-in for Cobblemon's PokemonEntity: a Pokemon in the world, with owner, battle, busy flag and
// its server delegate, which it ticks every tick.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import java.util.UUID;

public class PokemonEntity extends Mob {
    private final Pokemon pokemon;
    private final PokemonServerDelegate delegate = new PokemonServerDelegate();
    private UUID ownerUUID;
    private UUID battleId;
    private boolean busy;
    private String ridingState;

    public PokemonEntity(Level level, Pokemon pokemon) {
        super(level);
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    public PokemonServerDelegate getDelegate() {
        return delegate;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public UUID getBattleId() {
        return battleId;
    }

    public void setBattleId(UUID battleId) {
        this.battleId = battleId;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public String getRidingState() {
        return ridingState;
    }

    public void setRidingState(String ridingState) {
        this.ridingState = ridingState;
    }

    @Override
    public void tick() {
        super.tick();
        delegate.tick(this);
    }
}
