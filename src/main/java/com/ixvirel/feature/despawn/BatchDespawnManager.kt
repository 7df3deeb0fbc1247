package com.ixvirel.feature.despawn

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.ixvirel.config.ConfigManager
import com.ixvirel.core.PlayerTracker
import com.ixvirel.core.TpsMonitor
import com.ixvirel.feature.OptimizationFeature
import com.ixvirel.feature.aifreeze.AiFreezeManager
import it.unimi.dsi.fastutil.ints.IntArrayList
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.tick.ServerTickEvent

/**
 * BatchDespawnManager -- removes Pokemon entities from the world when they
 * exceed configured population thresholds or a maximum age.
 *
 * How it works:
 * 1. Every [BatchDespawnConfig.checkIntervalTicks] ticks, check current TPS.
 * 2. If TPS is below the threshold, iterate through all entities in all loaded
 *    worlds and count Pokemon.
 * 3. Unprotected Pokemon older than the configured maximum age and outside the
 *    minimum despawn radius are removed.
 * 4. If a world exceeds [BatchDespawnConfig.maxPokemonPerWorld], score all
 *    candidates using [DespawnPriority] and despawn the highest-scoring ones,
 *    down towards the target count and capped per cycle.
 *
 * Entities are discarded server-side and a batched remove-entities packet
 * is sent to each player tracking them.
 */
object BatchDespawnManager : OptimizationFeature {

    override val name = "batch_despawn"

    override val enabled: Boolean
        get() = ConfigManager.config.batchDespawn.enabled

    var lastDespawnCount: Int = 0
        private set

    var lastAgeDespawnCount: Int = 0
        private set

    /**
     * Set by [forceNextSweep] to force a sweep on the next tick,
     * bypassing the check interval and TPS gate.
     */
    private var forceNextSweepFlag: Boolean = false

    /**
     * Trigger an immediate sweep on the next server tick, bypassing
     * the check interval and TPS threshold.
     */
    fun forceNextSweep() {
        forceNextSweepFlag = true
    }

    /**
     * Per-world Pokemon population counts, measured during sweeps.
     * Key is the dimension resource location string (e.g., "minecraft:overworld").
     * Thread-safe for cross-thread reads.
     */
    private val worldPokemonCounts = ConcurrentHashMap<String, Int>()

    /** Read-only view of per-world Pokemon population counts. */
    val worldCounts: Map<String, Int> get() = worldPokemonCounts

    /**
     * Register the server tick listener that periodically checks for
     * population overflow and despawns excess entities.
     */
    override fun initialize() {
        NeoForge.EVENT_BUS.addListener { event: ServerTickEvent.Post ->
            if (!enabled) {
                // Clearing the counters while disabled keeps stale totals from a past sweep from
                // being reported.
                lastDespawnCount = 0
                lastAgeDespawnCount = 0
                return@addListener
            }

            val config = ConfigManager.config.batchDespawn

            // Check if a forced sweep was requested
            val forceNow = forceNextSweepFlag
            // The flag is cleared before the interval and TPS checks, so one request yields
            // exactly one sweep, which runs on the very next tick.
            if (forceNow) {
                forceNextSweepFlag = false
            }

            // Only run on the configured interval (unless forced)
            if (!forceNow && event.server.tickCount % config.checkIntervalTicks != 0) return@addListener

            // Only despawn when TPS is below threshold (unless forced)
            if (!forceNow && TpsMonitor.currentTps >= config.tpsThreshold) return@addListener

            // A sweep runs at most once per interval and only while TPS is below the threshold; a
            // forced sweep skips both gates.
            performDespawnSweep(event.server)
        }
    }

    override fun onConfigReload() {
        // Config is read dynamically
    }

    /**
     * Discards the given entities and tells every player tracking them
     * to remove them, aggregated so each player gets one packet.
     */
    private fun discardAndDestroy(entities: Collection<PokemonEntity>) {
        if (entities.isEmpty()) return

        // Per-player entity-ID batch (a player tracking ten culled mobs
        // gets one packet with ten ids instead of ten packets).
        val perPlayer = HashMap<ServerPlayer, IntArrayList>()

        // Phase 1: record the players tracking each entity's chunk
        // before the entity is removed.
        for (entity in entities) {
            // Entities already removed elsewhere are skipped, so they never show up in a packet or
            // get discarded twice.
            if (entity.isRemoved) continue
            val world = entity.level() as? ServerLevel ?: continue
            val chunkMap = world.chunkSource.chunkMap
            // Trackers must be read before discard, because a discarded entity's chunk position no
            // longer leads to its watchers.
            val players = chunkMap.getPlayers(entity.chunkPosition(), false)
            for (player in players) {
                // A player who tracks several culled entities collects all their ids, for example
                // ten ids in a single packet instead of ten packets.
                perPlayer.getOrPut(player) { IntArrayList() }.add(entity.id)
            }
        }

        // Phase 2: discard the entities.
        for (entity in entities) {
            if (entity.isRemoved) continue
            entity.discard()
        }

        // Phase 3: send one remove packet per player.
        for ((player, ids) in perPlayer) {
            player.connection.send(ClientboundRemoveEntitiesPacket(ids.toIntArray()))
        }
    }

    /**
     * Core despawn logic. Iterates all worlds, counts Pokemon,
     * and despawns excess entities from worlds over the threshold.
     * Also despawns any unprotected PokemonEntity older than the configured
     * maximum entity age that is outside the minimum despawn radius.
     */
    private fun performDespawnSweep(server: MinecraftServer) {
        val config = ConfigManager.config.batchDespawn
        var totalDespawned = 0
        var totalAgeDespawned = 0
        // The radius is squared once so it can be compared against squared player distances
        // without square roots; a radius of 32 gives 1024.
        val minDistSq = config.minDespawnRadius * config.minDespawnRadius
        // A value of zero or less turns off the age sweep completely.
        val maxAge = config.maxEntityAgeTicks

        // Collect Pokemon entities once per world -- reuse for both age sweep and population culling
        for (world in server.allLevels) {
            // This key matches the format exposed through worldCounts, for example
            // "minecraft:overworld".
            val worldKey = world.dimension().location().toString()

            // Single entity scan per world -- shared between age sweep and culling
            val pokemonEntities = ArrayList<PokemonEntity>(256)
            for (entity in world.allEntities) {
                if (entity is PokemonEntity) {
                    pokemonEntities.add(entity)
                }
            }

            // Store measured count for display before any despawning
            worldPokemonCounts[worldKey] = pokemonEntities.size

            var worldAgeDespawned = 0
            var worldCountDespawned = 0
            // Collect entities for batched removal -- avoids per-entity packet overhead
            val toDiscard = ArrayList<PokemonEntity>()

            // --- Age-based sweep (always runs, even in worlds under pop cap) ---
            if (maxAge > 0) {
                val iter = pokemonEntities.iterator()
                while (iter.hasNext()) {
                    val entity = iter.next()
                    // Only entities strictly older than maxAge expire; one at exactly maxAge
                    // survives this sweep.
                    if (entity.tickCount > maxAge) {
                        if (!DespawnPriority.isProtected(entity, config)) {
                            val distSq = PlayerTracker.getNearestPlayerDistanceSq(entity)
                            if (distSq >= minDistSq) {
                                toDiscard.add(entity)
                                AiFreezeManager.removeEntity(entity.id)
                                // The aged entity is dropped from the list, so the population
                                // check below counts only survivors and never picks it a second
                                // time.
                                iter.remove() // keep list accurate for pop check
                                totalAgeDespawned++
                                worldAgeDespawned++
                            }
                        }
                    }
                }
            }

            // Quick pop check using the same collected list
            if (pokemonEntities.size <= config.maxPokemonPerWorld) {
                // No pop culling needed -- flush age-despawned batch now
                discardAndDestroy(toDiscard)
                // Survivors after the age sweep replace the raw count measured earlier.
                worldPokemonCounts[worldKey] = pokemonEntities.size
                totalDespawned += worldAgeDespawned
                continue
            }

            // --- Population culling ---
            // Build despawn candidates with scoring
            val candidates = ArrayList<DespawnCandidate>(pokemonEntities.size)
            for (entity in pokemonEntities) {
                val distSq = PlayerTracker.getNearestPlayerDistanceSq(entity)

                // Skip if too close to any player. minDespawnRadius acts as the
                // safe zone: players never see Pokemon vanish within this radius.
                if (distSq < minDistSq) continue

                // Check if protected and get priority score
                val candidate = DespawnPriority.score(entity, distSq, config) ?: continue
                candidates.add(candidate)
            }

            // Sort by score descending (highest = first to despawn)
            candidates.sortByDescending { it.score }

            // Despawn excess entities, capped by maxDespawnPerCycle
            val excess = pokemonEntities.size - config.targetPokemonPerWorld
            // Three limits apply. For example, excess 100, cap 50 and 30 candidates gives 30, so
            // the world can stay over its target after this cycle.
            val toDespawn = minOf(excess, config.maxDespawnPerCycle, candidates.size)

            for (i in 0 until toDespawn) {
                val entity = candidates[i].entity
                toDiscard.add(entity)
                AiFreezeManager.removeEntity(entity.id)
                worldCountDespawned++
            }

            // Flush all age-despawned + count-despawned entities in one batch
            discardAndDestroy(toDiscard)

            // This count omits age despawns because those were already removed from the list.
            worldPokemonCounts[worldKey] = pokemonEntities.size - worldCountDespawned
            // totalDespawned includes age despawns, so lastDespawnCount is always at least
            // lastAgeDespawnCount.
            totalDespawned += worldAgeDespawned + worldCountDespawned
        }

        lastDespawnCount = totalDespawned
        lastAgeDespawnCount = totalAgeDespawned
    }
}
