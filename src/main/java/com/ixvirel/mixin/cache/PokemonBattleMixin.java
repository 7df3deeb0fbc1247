/*
 * Caches the list and flag getters of a battle on the battle object itself, gated by the
 * cacheBattleGetters config flag. The list getters all share one snapshot that ensureCache builds
 * from the two sides. The three flag getters each store the first value the original method
 * returns. Every writeShowdownAction call clears all of it at its start, so the next getter call
 * rebuilds the snapshot or recomputes the flags. When the flag is off, each getter returns without
 * cancelling and the original method runs.
 */
package com.ixvirel.mixin.cache;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.ixvirel.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * PokemonBattleMixin — Cache per i getter di PokemonBattle
 *
 * I metodi getSides(), getActors(), getPlayerUUIDs(), getPlayers(),
 * isPvN(), isPvP(), isPvW() restituiscono valori cached invece di
 * ricostruire liste/iterate ogni volta.
 *
 * La cache viene invalidata su ogni writeShowdownAction().
 */
@Mixin(PokemonBattle.class)
public abstract class PokemonBattleMixin {

    /**
     * Shadowed accessors for the battle's two sides; ensureCache reads them and nothing else to
     * build every list.
     */
    @Shadow(remap = false) public abstract BattleSide getSide1();
    @Shadow(remap = false) public abstract BattleSide getSide2();

    // ── Cache fields ──────────────────────────────────────────────────────

    @Unique private Iterable<BattleSide> ixvirel$cachedSides;
    /**
     * Actors of side 1 followed by side 2, held as an unmodifiable list.
     */
    @Unique private Iterable<BattleActor> ixvirel$cachedActors;
    @Unique private Iterable<UUID>    ixvirel$cachedPlayerUUIDs;
    /**
     * Holds only player actors whose entity was non-null when the snapshot was built, so it can be
     * shorter than the UUID list.
     */
    @Unique private List<ServerPlayer> ixvirel$cachedPlayers;
    /**
     * Starts true so the first getter call on a new battle builds the snapshot. The flag fields
     * below do not read it.
     */
    @Unique private boolean           ixvirel$cacheDirty = true;
    /**
     * Tri-state: null means no value stored yet. It is filled by the RETURN injector of the
     * original method, not by ensureCache.
     */
    @Unique private Boolean           ixvirel$isPvNCache;
    @Unique private Boolean           ixvirel$isPvPCache;
    @Unique private Boolean           ixvirel$isPvWCache;

    /**
     * Resets every cached value together. The next list getter rebuilds through ensureCache, and
     * the next flag getter runs the original method again.
     */
    @Unique
    private void ixvirel$invalidateCache() {
        ixvirel$cacheDirty = true;
        ixvirel$cachedSides = null;
        ixvirel$cachedActors = null;
        ixvirel$cachedPlayerUUIDs = null;
        ixvirel$cachedPlayers = null;
        ixvirel$isPvNCache = null;
        ixvirel$isPvPCache = null;
        ixvirel$isPvWCache = null;
    }

    // ── Costruzione cache ─────────────────────────────────────────────────

    @Unique
    private void ixvirel$ensureCache() {
        if (!ixvirel$cacheDirty) return;
        // Cleared before building. If a read below throws, the flag stays false and the fields not
        // yet assigned stay null, so their getters fall through to the original methods.
        ixvirel$cacheDirty = false;

        BattleSide s1 = getSide1();
        BattleSide s2 = getSide2();

        // getSides()
        ixvirel$cachedSides = List.of(s1, s2);

        // getActors() — unisce i due lati
        List<BattleActor> actors = new ArrayList<>();
        for (BattleActor a : s1.getActors()) actors.add(a);
        for (BattleActor a : s2.getActors()) actors.add(a);
        // Immutable snapshot: changes to a side's actors are not seen until the next invalidation.
        // For example, side 1 with [A, B] and side 2 with [C] gives [A, B, C].
        ixvirel$cachedActors = List.copyOf(actors);

        // getPlayerUUIDs() + getPlayers()
        List<UUID> playerUUIDs = new ArrayList<>();
        List<ServerPlayer> players = new ArrayList<>();
        // Scans the combined list, so players keep side order. Non-player actors are skipped.
        for (BattleActor a : actors) {
            if (a instanceof PlayerBattleActor playerActor) {
                playerUUIDs.add(playerActor.getUuid());
                ServerPlayer p = playerActor.getEntity();
                // The UUID is added even when the entity is null. With two player actors, one with
                // no entity, the result is 2 UUIDs and 1 player.
                if (p != null) players.add(p);
            }
        }
        ixvirel$cachedPlayerUUIDs = List.copyOf(playerUUIDs);
        ixvirel$cachedPlayers = List.copyOf(players);
    }

    // ── Invalidation ──────────────────────────────────────────────────────

    @Inject(
        method = "writeShowdownAction",
        at = @At("HEAD"),
        remap = false
    )
    private void ixvirel$invalidateOnAction(
        String[] message, CallbackInfo ci
    ) {
        // Runs before the action is written, whatever the config flag says, so the snapshot and
        // flags are cleared even while caching is off.
        ixvirel$invalidateCache();
    }

    // ── Getter cache ──────────────────────────────────────────────────────

    @Inject(
        method = "getSides",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void ixvirel$getSides(
        CallbackInfoReturnable<Iterable<BattleSide>> cir
    ) {
        // The config is read on every call. Returning here without setReturnValue lets the
        // original getSides run.
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleGetters()) return;
        ixvirel$ensureCache();
        // Null only if an earlier build failed partway. In that case the original method computes
        // the result.
        if (ixvirel$cachedSides != null) {
            cir.setReturnValue(ixvirel$cachedSides);
        }
    }

    @Inject(
        method = "getActors",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void ixvirel$getActors(
        CallbackInfoReturnable<Iterable<BattleActor>> cir
    ) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleGetters()) return;
        ixvirel$ensureCache();
        // Same pattern as getSides: it cancels only when the actor snapshot exists.
        if (ixvirel$cachedActors != null) {
            cir.setReturnValue(ixvirel$cachedActors);
        }
    }

    @Inject(
        method = "getPlayerUUIDs",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void ixvirel$getPlayerUUIDs(
        CallbackInfoReturnable<Iterable<UUID>> cir
    ) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleGetters()) return;
        ixvirel$ensureCache();
        // Player UUIDs come from the snapshot, so there is one per player actor, in side order.
        if (ixvirel$cachedPlayerUUIDs != null) {
            cir.setReturnValue(ixvirel$cachedPlayerUUIDs);
        }
    }

    @Inject(
        method = "getPlayers",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void ixvirel$getPlayers(
        CallbackInfoReturnable<List<ServerPlayer>> cir
    ) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleGetters()) return;
        ixvirel$ensureCache();
        // The list has no entry for any player actor whose entity was null at build time.
        if (ixvirel$cachedPlayers != null) {
            cir.setReturnValue(ixvirel$cachedPlayers);
        }
    }

    // ── Battle type flags ─────────────────────────────────────────────────

    @Inject(
        method = "isPvN",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void ixvirel$isPvN(
        CallbackInfoReturnable<Boolean> cir
    ) {
        // HEAD half of a pair. It answers from the cache only after the RETURN injector below has
        // stored a value.
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleGetters()) return;
        if (ixvirel$isPvNCache != null) {
            cir.setReturnValue(ixvirel$isPvNCache);
        }
    }

    /**
     * RETURN half. The null check keeps the first stored value until invalidateCache clears it.
     */
    @Inject(
        method = "isPvN",
        at = @At("RETURN"),
        remap = false
    )
    private void ixvirel$cacheIsPvN(
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleGetters()) return;
        if (ixvirel$isPvNCache == null) {
            ixvirel$isPvNCache = cir.getReturnValue();
        }
    }

    @Inject(
        method = "isPvP",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void ixvirel$isPvP(
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Same HEAD and RETURN pairing as isPvN, using its own field.
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleGetters()) return;
        if (ixvirel$isPvPCache != null) {
            cir.setReturnValue(ixvirel$isPvPCache);
        }
    }

    @Inject(
        method = "isPvP",
        at = @At("RETURN"),
        remap = false
    )
    private void ixvirel$cacheIsPvP(
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleGetters()) return;
        // Stores only while empty, so the value stays fixed until the next writeShowdownAction.
        if (ixvirel$isPvPCache == null) {
            ixvirel$isPvPCache = cir.getReturnValue();
        }
    }

    @Inject(
        method = "isPvW",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void ixvirel$isPvW(
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Same HEAD and RETURN pairing as isPvN, using its own field.
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleGetters()) return;
        if (ixvirel$isPvWCache != null) {
            cir.setReturnValue(ixvirel$isPvWCache);
        }
    }

    @Inject(
        method = "isPvW",
        at = @At("RETURN"),
        remap = false
    )
    private void ixvirel$cacheIsPvW(
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (!ConfigManager.INSTANCE.getConfig().getPatches().getCacheBattleGetters()) return;
        // Stores only while empty, so the value stays fixed until the next writeShowdownAction.
        if (ixvirel$isPvWCache == null) {
            ixvirel$isPvWCache = cir.getReturnValue();
        }
    }
}
