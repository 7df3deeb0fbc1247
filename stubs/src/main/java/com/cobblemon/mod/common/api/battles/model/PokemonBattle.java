// Stand-in for Cobblemon's PokemonBattle: two sides; its getters build their answers on each call.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final BattleSide side1;
    private final BattleSide side2;
    private final List<String> showdownMessages = new ArrayList<>();

    /**
     * This stub drops the format argument, unlike Cobblemon, which keeps it as the battle's
     * format.
     */
    public PokemonBattle(BattleFormat format, BattleSide side1, BattleSide side2) {
        this.side1 = side1;
        this.side2 = side2;
    }

    public UUID getBattleId() {
        return battleId;
    }

    public BattleSide getSide1() {
        return side1;
    }

    public BattleSide getSide2() {
        return side2;
    }

    public Iterable<BattleSide> getSides() {
        return List.of(side1, side2);
    }

    public Iterable<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>();
        Collections.addAll(actors, side1.getActors());
        Collections.addAll(actors, side2.getActors());
        return actors;
    }

    public Iterable<UUID> getPlayerUUIDs() {
        List<UUID> ids = new ArrayList<>();
        for (ServerPlayer player : getPlayers()) ids.add(player.getUUID());
        return ids;
    }

    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (BattleActor actor : getActors()) {
            if (actor instanceof PlayerBattleActor player) players.add(player.getEntity());
        }
        return players;
    }

    public boolean isPvN() {
        return has(BattleActor.ActorType.PLAYER) && has(BattleActor.ActorType.NPC);
    }

    public boolean isPvP() {
        return has(BattleActor.ActorType.PLAYER) && !has(BattleActor.ActorType.NPC) && !has(BattleActor.ActorType.WILD);
    }

    public boolean isPvW() {
        return has(BattleActor.ActorType.PLAYER) && has(BattleActor.ActorType.WILD);
    }

    private boolean has(BattleActor.ActorType type) {
        for (BattleActor actor : getActors()) {
            if (actor.getType() == type) return true;
        }
        return false;
    }

    /** Sends instructions to the battle engine; kept here. */
    public void writeShowdownAction(String... messages) {
        Collections.addAll(showdownMessages, messages);
    }

    public List<String> getShowdownMessages() {
        return showdownMessages;
    }
}
