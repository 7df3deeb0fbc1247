package com.ixvirel.feature.despawn

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.ixvirel.config.BatchDespawnConfig
import com.ixvirel.core.PlayerTracker
import com.ixvirel.mixin.MobPersistenceAccessor

/**
 * DespawnPriority -- scoring system for batch despawn candidate selection.
 *
 * Determines which Pokemon entities are safe to despawn and in what priority
 * order.
 *
 * Protected (never despawned):
 * - Player-owned Pokemon (has [PokemonEntity.getOwnerUUID])
 * - Shiny, Legendary, Mythical, or Ultra Beast Pokemon (config-controlled)
 * - Pokemon currently in a battle ([PokemonEntity.getBattleId] != null)
 * - Pokemon marked as busy ([PokemonEntity.isBusy])
 * - Pokemon blacklisted by species name
 * - Persistent mobs (config-controlled)
 * - Pokemon within the grace period after spawning that are near a player
 *
 * Priority scoring (higher = despawn first):
 * - Distance from nearest player (farther = higher)
 * - Level (lower = higher)
 * - Age (older = lower)
 *
 * @see DespawnCandidate
 */
object DespawnPriority {

    /** Cached set for O(1) species blacklist lookups. */
    private var blacklistCache: Set<String> = emptySet()
    private var lastBlacklist: List<String> = emptyList()

    private fun getBlacklistSet(blacklist: List<String>): Set<String> {
        // The set is rebuilt only when the list changes, so a config reload takes effect without
        // rebuilding on every lookup.
        if (blacklist != lastBlacklist) {
            lastBlacklist = blacklist
            blacklistCache = blacklist.toHashSet()
        }
        return blacklistCache
    }

    /**
     * Check if a Pokemon entity is protected from despawning.
     *
     * @param entity The Pokemon entity to check.
     * @param config The batch despawn config with protection flags.
     * @return True if the entity must NOT be despawned.
     */
    fun isProtected(entity: PokemonEntity, config: BatchDespawnConfig): Boolean {
        // An entity without Pokemon data is treated as protected, so it is never despawned.
        val pokemon = entity.pokemon ?: return true

        // -- Species blacklist --
        if (config.speciesBlacklist.isNotEmpty()) {
            // Names are lowercased before the lookup, so blacklist entries must be lowercase to
            // match.
            val speciesName = pokemon.species.name.lowercase()
            if (speciesName in getBlacklistSet(config.speciesBlacklist)) return true
        }

        // -- Configurable protections --
        if (config.protectShiny && pokemon.shiny) return true
        if (config.protectLegendary && pokemon.isLegendary) return true
        if (config.protectMythical && pokemon.isMythical) return true
        if (config.protectUltraBeast && pokemon.isUltraBeast) return true

        // -- Active battle state --
        // Entities with a live battle ID, or marked busy, are protected.
        if (entity.battleId != null) return true
        // isBusy is deprecated, but it is still consulted as a protection signal.
        @Suppress("DEPRECATION")
        if (entity.isBusy) return true

        // -- Owned Pokemon --
        if (entity.ownerUUID != null) return true

        // -- Player-placed / vanilla NPC --
        if (config.protectPlayerNpc && (entity as MobPersistenceAccessor).ixvirel_isVanillaPersistent()) return true

        // -- Spawn grace period (only for nearby Pokemon the player may be inspecting) --
        if (config.spawnGracePeriodTicks > 0) {
            // The grace period protects young entities only while they are inside the despawn
            // radius; a young entity farther away can still be removed.
            if (entity.tickCount < config.spawnGracePeriodTicks) {
                // Only protect if within the minimum despawn radius of a player
                val minDistSq = config.minDespawnRadius * config.minDespawnRadius
                if (PlayerTracker.getNearestPlayerDistanceSq(entity) < minDistSq) return true
            }
        }

        return false
    }

    /**
     * Score a Pokemon entity for despawn priority.
     *
     * Used by [BatchDespawnManager] to rank candidates when the world
     * has too many Pokemon. Higher score = despawn first.
     *
     * The squared distance to the nearest player, divided by 100, is the
     * main factor; level and age adjust the score.
     *
     * @param entity The Pokemon entity to score.
     * @param nearestPlayerDistSq Squared distance to the nearest player.
     * @param config The batch despawn config with protection flags.
     * @return The despawn candidate with its score, or null if protected.
     */
    fun score(
        entity: PokemonEntity,
        nearestPlayerDistSq: Double,
        config: BatchDespawnConfig
    ): DespawnCandidate? {
        if (isProtected(entity, config)) return null

        // This is unreachable after isProtected, which already returns true when pokemon is null,
        // but it gives a non-null value here.
        val pokemon = entity.pokemon ?: return null

        // Distance is the dominant factor — farther Pokemon despawn first.
        var s = 0.0
        // Squared distance grows fast. At 100 blocks this adds 100, compared with at most 100 from
        // level and 50 from age, so distance usually dominates.
        s += nearestPlayerDistSq / 100.0

        // Level (lower = more likely to despawn)
        s += (101 - pokemon.level).toDouble()

        // Age penalty, capped at 50 (older = less likely to despawn)
        val ageSeconds = entity.tickCount / 20.0
        // Age counts one point per minute alive and caps at 50 after 50 minutes, which is 60000
        // ticks at 20 ticks per second.
        val ageFactor = kotlin.math.min(ageSeconds / 60.0, 50.0)
        // For a level 5 Pokemon 50 blocks away and 10 minutes old, the score is 25 + 96 - 10 =
        // 111.
        s -= ageFactor

        return DespawnCandidate(entity, s)
    }
}
