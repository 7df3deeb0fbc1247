/*
 * Decides for each Pokémon whether its AI should be frozen while the server runs below a
 * configured TPS. At the start of each tick it caches whether freezing is active and the squared
 * freeze radius, taking the radius from the emergency config while an emergency is active.
 * shouldFreezeAi then freezes wild, idle Pokémon that have no player inside that radius. Frozen
 * ids live in a set that is emptied when freezing turns off or the config reloads, and on a tick
 * interval it is pruned of ids no longer present in any level.
 */
package com.ixvirel.feature.aifreeze

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.ixvirel.compat.ServerCoreCompat
import com.ixvirel.config.ConfigManager
import com.ixvirel.core.PlayerTracker
import com.ixvirel.core.TpsMonitor
import com.ixvirel.feature.OptimizationFeature
import com.ixvirel.feature.emergency.EmergencyManager
import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import net.minecraft.server.MinecraftServer
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.tick.ServerTickEvent

object AiFreezeManager : OptimizationFeature {

    override val name: String = "ai_freeze"
    override val enabled: Boolean
        get() = ConfigManager.config.aiFreeze.enabled

    /**
     * Holds the ids whose AI is frozen, which separates a new freeze (one that waits for the
     * current path to finish) from a freeze that is continuing.
     */
    private val frozenEntities = IntOpenHashSet()

    private var cachedActive: Boolean = false
    private var cachedRadiusSq: Double = 0.0
    /**
     * Holds the previous tick's cachedActive value, so the switch from on to off can be detected.
     */
    private var wasActive: Boolean = false

    override fun initialize() {

        NeoForge.EVENT_BUS.addListener { _: ServerTickEvent.Pre ->
            val config = ConfigManager.config.aiFreeze
            val tps = TpsMonitor.currentTps
            cachedActive = config.enabled &&
                !ServerCoreCompat.shouldSuppressTickOptimizations &&
                tps < config.tpsThreshold

            val effectiveRadius = if (EmergencyManager.isEmergencyActive) {
                ConfigManager.config.emergency.freezeRadius.toDouble()
            } else {
                config.freezeRadius.toDouble()
            }
            // The radius is squared so it can be compared directly with PlayerTracker's squared
            // distances; a radius of 48 gives 2304.
            cachedRadiusSq = effectiveRadius * effectiveRadius

            // When freezing switches off, every entity is released, so the set is emptied once at
            // that switch.
            if (wasActive && !cachedActive && frozenEntities.isNotEmpty()) {
                frozenEntities.clear()
            }
            wasActive = cachedActive
        }

        NeoForge.EVENT_BUS.addListener { event: ServerTickEvent.Post ->
            val interval = ConfigManager.config.aiFreeze.cleanupIntervalTicks
            // The tick count is taken modulo the interval, so an interval of 200 runs cleanup on
            // ticks 0, 200, 400 and so on.
            if (event.server.tickCount % interval == 0) {
                cleanupStaleEntries(event.server)
            }
        }
    }

    override fun onConfigReload() {
        frozenEntities.clear()
    }

    fun shouldFreezeAi(entity: PokemonEntity): Boolean {
        if (!cachedActive) return false

        // A Pokémon that is battling, busy or owned is never frozen, and its id is dropped so that
        // any later freeze starts fresh and waits for pathing again.
        if (entity.battleId != null) {
            frozenEntities.remove(entity.id)
            return false
        }
        if (entity.isBusy) { frozenEntities.remove(entity.id); return false }
        if (entity.ownerUUID != null) { frozenEntities.remove(entity.id); return false }

        val distSq = PlayerTracker.getNearestPlayerDistanceSq(entity)
        // At radius 48, a Pokémon 50 blocks from its nearest player gives 2500, which is greater
        // than 2304, so it freezes. With no player in the level the distance is MAX_VALUE, which
        // counts as out of range.
        val shouldFreeze = distSq > cachedRadiusSq
        val wasFrozen = frozenEntities.contains(entity.id)

        if (shouldFreeze) {
            // Only start freezing once the current path has finished
            if (!wasFrozen && !entity.navigation.isDone) return false
            frozenEntities.add(entity.id)
        } else {
            // When a player comes back within range, the entity is unfrozen and its id is removed.
            if (wasFrozen) frozenEntities.remove(entity.id)
        }

        return shouldFreeze
    }

    fun getFrozenCount(): Int = frozenEntities.size

    fun removeEntity(entityId: Int) {
        frozenEntities.remove(entityId)
    }

    // Drops ids whose entity no longer exists in any level
    private fun cleanupStaleEntries(server: MinecraftServer) {
        if (frozenEntities.isEmpty()) return
        val it = frozenEntities.iterator()
        while (it.hasNext()) {
            val id = it.nextInt()
            // An id counts as stale only if no level on the server holds an entity with that id.
            if (server.allLevels.none { level -> level.getEntity(id) != null }) {
                it.remove()
            }
        }
    }
}
