package com.ixvirel.feature.tickthrottle

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.ixvirel.compat.ServerCoreCompat
import com.ixvirel.config.ConfigManager
import com.ixvirel.config.TickThrottleConfig
import com.ixvirel.core.PlayerTracker
import com.ixvirel.core.TpsMonitor
import com.ixvirel.feature.OptimizationFeature
import com.ixvirel.feature.emergency.EmergencyManager

import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.tick.ServerTickEvent

/**
 * Skips AI ticks for distant, idle Pokemon to reduce server load.
 *
 * Strategy: wild Pokemon far from the nearest player and not in battle get
 * their AI ticked less frequently. The skip interval grows as TPS drops
 * toward the emergency threshold.
 *
 * Performance: ServerTickEvent caches config, TPS, and emergency state
 * once per tick. shouldSkipTick() reads only cached values, no config
 * lookups in the hot path.
 */
object TickThrottleManager : OptimizationFeature {

    override val name = "tick_throttle"

    override val enabled: Boolean
        get() = ConfigManager.config.tickThrottle.enabled

    var ticksChecked: Long = 0L
        private set
    var ticksSkipped: Long = 0L
        private set

    // Counter used by shouldSkipTick() to vary which entities skip on each tick.
    // Incremented once per server tick by the ServerTickEvent listener.
    private var tickCounter: Long = 0L

    // Cached config + state, refreshed once per server tick to avoid
    // config lookups per entity in the hot path.
    private var cachedConfig: TickThrottleConfig = TickThrottleConfig()
    private var cachedTps: Double = 20.0
    private var cachedActive: Boolean = false
    private var cachedEmergency: Boolean = false
    private var cachedEmergencyInterval: Int = 5
    private var cachedNearRadiusSq: Double = 0.0
    private var cachedFarRadiusSq: Double = 0.0
    // Skip intervals scaled by TPS severity; updated per-tick while throttling is active.
    private var effectiveMidSkip: Int = 2
    private var effectiveFarSkip: Int = 3

    override fun initialize() {
        // Pre runs before entities tick, so every shouldSkipTick() call in a tick sees the same
        // cached state and tickCounter.
        NeoForge.EVENT_BUS.addListener<ServerTickEvent.Pre> {
            tickCounter++
            cachedConfig = ConfigManager.config.tickThrottle
            cachedTps = TpsMonitor.currentTps
            cachedActive = cachedConfig.enabled &&
                !ServerCoreCompat.shouldSuppressTickOptimizations &&
                cachedTps < cachedConfig.tpsThreshold
            cachedEmergency = EmergencyManager.isEmergencyActive
            cachedEmergencyInterval = ConfigManager.config.emergency.skipInterval
            // Squared once per tick so that the per-entity distance checks can compare squared
            // values directly.
            cachedNearRadiusSq = cachedConfig.nearPlayerRadius * cachedConfig.nearPlayerRadius.toDouble()
            cachedFarRadiusSq = cachedConfig.farPlayerRadius * cachedConfig.farPlayerRadius.toDouble()

            // Pre-compute per-TPS scaling once here so shouldSkipTick() only reads cached values.
            if (cachedActive) {
                val emergencyTps = ConfigManager.config.emergency.tpsThreshold
                val range = cachedConfig.tpsThreshold - emergencyTps
                // A threshold range of zero or less would divide by zero or invert severity, so
                // the unscaled intervals are used instead.
                if (range > 0) {
                    val severity = ((cachedConfig.tpsThreshold - cachedTps) / range).coerceIn(0.0, 1.0)
                    // Interpolates from the configured interval toward the emergency interval as
                    // TPS falls. Example: tpsThreshold 18, emergency tpsThreshold 12, TPS 15 gives
                    // severity 0.5; midSkipInterval 2 with emergency interval 5 gives 2 + (3 *
                    // 0.5).toInt() = 3. toInt() truncates, so the emergency interval is reached
                    // only at severity 1.
                    effectiveMidSkip = cachedConfig.midSkipInterval + ((cachedEmergencyInterval - cachedConfig.midSkipInterval) * severity).toInt()
                    effectiveFarSkip = cachedConfig.farSkipInterval + ((cachedEmergencyInterval - cachedConfig.farSkipInterval) * severity).toInt()
                } else {
                    effectiveMidSkip = cachedConfig.midSkipInterval
                    effectiveFarSkip = cachedConfig.farSkipInterval
                }
            }
        }
    }

    override fun onConfigReload() {
        // Cache refreshes every tick automatically — nothing to invalidate
    }

    /**
     * Returns true if this Pokemon's AI tick should be skipped this tick.
     *
     * Reads only cached per-tick values — no config lookups.
     */
    fun shouldSkipTick(entity: PokemonEntity): Boolean {
        if (!cachedActive) return false

        // Counts only the checks made while throttling is active, so the skip ratio reflects
        // active periods only.
        ticksChecked++

        // Never skip: in battle
        if (entity.battleId != null) return false

        // Never skip: busy
        if (entity.isBusy) return false

        // Never skip: owned by a player
        if (entity.ownerUUID != null) return false

        // Compared against squared radii, so no square root is needed per entity.
        val distSq = PlayerTracker.getNearestPlayerDistanceSq(entity)

        // Never skip: within near radius of the nearest player
        if (distSq <= cachedNearRadiusSq) return false

        // Emergency mode: 1 in emergencyInterval ticks for all remaining wild entities
        if (cachedEmergency) {
            // Adding entity.id staggers the entities so that each tick a different slice runs its
            // AI. Each entity still runs once every cachedEmergencyInterval ticks. An interval of
            // 0 would throw here.
            val shouldSkip = (entity.id + tickCounter) % cachedEmergencyInterval != 0L
            if (shouldSkip) ticksSkipped++
            return shouldSkip
        }

        // mid vs far distance tier check
        val interval = if (distSq > cachedFarRadiusSq) effectiveFarSkip else effectiveMidSkip

        // Same staggering as in emergency mode. An interval of 1 never skips.
        val shouldSkip = (entity.id + tickCounter) % interval != 0L
        if (shouldSkip) ticksSkipped++
        return shouldSkip
    }

    /**
     * Resets the throttle metrics counters.
     */
    fun resetMetrics() {
        ticksChecked = 0
        ticksSkipped = 0
    }
}
