/*
 * Serves BattleRegistry battle lookups from three static concurrent maps shared by all of its
 * injections. A successful startBattle fills the maps for each player actor on both sides. The
 * lookup methods return a cached battle when there is one and otherwise fall through to the
 * registry's own search. closeBattle removes the battle and every player mapped to it, and a
 * player disconnect removes only that player's entries. The config flag gates filling and reading
 * the maps, but not the removals.
 */
package com.ixvirel.mixin.cache;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.ixvirel.config.ConfigManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * OPTIMIZATION: Cache BattleRegistry battle lookups
 * Keeps maps from battle id and participating player id to the battle, filled when a battle
 * starts and cleared when it closes or a player disconnects
 */
@Mixin(BattleRegistry.class)
public abstract class BattleRegistryMixin {
    /**
     * Battle id to battle, read by getBattle.
     */
    @Unique
    private static final Map<UUID, PokemonBattle> ixvirel$activeBattles = new ConcurrentHashMap<>();
    /**
     * Player UUID to that player's battle, read by both participating-player lookups.
     */
    @Unique
    private static final Map<UUID, PokemonBattle> ixvirel$playerBattles = new ConcurrentHashMap<>();
    /**
     * Player UUID to battle id, kept so that closeBattle can find which players belong to the
     * battle being closed.
     */
    @Unique
    private static final Map<UUID, UUID> ixvirel$playerToBattleId = new ConcurrentHashMap<>();

    /**
     * Injected at RETURN so the start result already exists.
     */
    @Inject(method = "startBattle", at = @At("RETURN"), remap = false)
    private static void ixvirel$onStartBattle(BattleFormat format, BattleSide side1, BattleSide side2, boolean isFlat, CallbackInfoReturnable<BattleStartResult> cir) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleRegistry()) return;
        var result = cir.getReturnValue();
        if (result != null) {
            ixvirel$updateCachesForSide(side1, result);
            ixvirel$updateCachesForSide(side2, result);
        }
    }

    @Inject(method = "closeBattle", at = @At("HEAD"), remap = false)
    private static void ixvirel$onCloseBattle(PokemonBattle battle, CallbackInfo ci) {
        // A null battle leaves the maps untouched and the original closeBattle runs as usual.
        if (battle == null) return;
        UUID battleId = battle.getBattleId();
        ixvirel$activeBattles.remove(battleId);
        // Scans every tracked player. For each entry whose battle id matches, the same player is
        // also removed from the player-to-battle map, so the two player maps stay in step.
        ixvirel$playerToBattleId.entrySet().removeIf(entry -> {
            if (entry.getValue().equals(battleId)) {
                ixvirel$playerBattles.remove(entry.getKey());
                return true;
            }
            return false;
        });
    }

    /**
     * On a miss, the original search runs, and its answer is not added to the map.
     */
    @Inject(method = "getBattle", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ixvirel$onGetBattle(UUID battleId, CallbackInfoReturnable<PokemonBattle> cir) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleRegistry()) return;
        PokemonBattle battle = ixvirel$activeBattles.get(battleId);
        if (battle != null) {
            cir.setReturnValue(battle);
        }
    }

    @Inject(method = "getBattleByParticipatingPlayer", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ixvirel$onGetBattleByPlayer(ServerPlayer player, CallbackInfoReturnable<PokemonBattle> cir) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleRegistry()) return;
        // A null player skips the map and goes straight to the original method.
        if (player == null) return;
        PokemonBattle battle = ixvirel$playerBattles.get(player.getUUID());
        if (battle != null) {
            cir.setReturnValue(battle);
        }
    }

    @Inject(method = "getBattleByParticipatingPlayerId", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ixvirel$onGetBattleByPlayerId(UUID playerId, CallbackInfoReturnable<PokemonBattle> cir) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleRegistry()) return;
        PokemonBattle battle = ixvirel$playerBattles.get(playerId);
        if (battle != null) {
            cir.setReturnValue(battle);
        }
    }

    @Inject(method = "onPlayerDisconnect", at = @At("HEAD"), remap = false)
    private void ixvirel$onPlayerDisconnect(ServerPlayer player, CallbackInfo ci) {
        // Drops only the player's own entries; the battle remains in the battle-id map until
        // closeBattle removes it.
        ixvirel$removePlayerFromCaches(player.getUUID());
    }

    @Unique
    private static void ixvirel$updateCachesForSide(BattleSide side, BattleStartResult result) {
        // The callback runs only for a successful start. Non-player actors are skipped, so a
        // player-versus-wild battle maps just the one player. A side with two players maps both,
        // and the battle-id put simply repeats.
        result.ifSuccessful(battle -> {
            for (BattleActor actor : side.getActors()) {
                if (actor instanceof PlayerBattleActor playerActor) {
                    UUID playerId = playerActor.getUuid();
                    UUID battleId = battle.getBattleId();
                    ixvirel$activeBattles.put(battleId, battle);
                    ixvirel$playerBattles.put(playerId, battle);
                    ixvirel$playerToBattleId.put(playerId, battleId);
                }
            }
            // Unit.INSTANCE is the value the Kotlin callback type requires.
            return Unit.INSTANCE;
        });
    }

    @Unique
    private static void ixvirel$removePlayerFromCaches(UUID playerId) {
        if (playerId == null) return;
        ixvirel$playerToBattleId.remove(playerId);
        ixvirel$playerBattles.remove(playerId);
    }
}
