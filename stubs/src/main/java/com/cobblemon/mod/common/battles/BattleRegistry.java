// Stand-in for Cobblemon's BattleRegistry: the running battles, found by id or by a player in them.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BattleRegistry {
    public static final BattleRegistry INSTANCE = new BattleRegistry();
    public static final Map<UUID, PokemonBattle> battleMap = new ConcurrentHashMap<>();

    /**
     * isFlat is ignored in this stub, while Cobblemon uses it to run the battle with levels made
     * flat.
     */
    public static BattleStartResult startBattle(BattleFormat format, BattleSide side1, BattleSide side2, boolean isFlat) {
        PokemonBattle battle = new PokemonBattle(format, side1, side2);
        battleMap.put(battle.getBattleId(), battle);
        return new BattleStartResult(battle);
    }

    public static void closeBattle(PokemonBattle battle) {
        battleMap.remove(battle.getBattleId());
    }

    public static PokemonBattle getBattle(UUID battleId) {
        return battleMap.get(battleId);
    }

    public static PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) {
        return getBattleByParticipatingPlayerId(player.getUUID());
    }

    public static PokemonBattle getBattleByParticipatingPlayerId(UUID playerId) {
        for (PokemonBattle battle : battleMap.values()) {
            for (UUID id : battle.getPlayerUUIDs()) {
                if (id.equals(playerId)) return battle;
            }
        }
        return null;
    }

    /** A player who leaves ends the battle they were in. */
    public void onPlayerDisconnect(ServerPlayer player) {
        PokemonBattle battle = getBattleByParticipatingPlayer(player);
        if (battle != null) closeBattle(battle);
    }
}
