/*
 * Checks every section of an IxviRelConfig against fixed bounds and logs one warning for each
 * check that fails, instead of stopping at the first. The per-field range checks all clear one
 * shared valid flag. The cross-section checks at the end only log, so a config can pass while
 * still producing warnings. The object keeps no state: each call only reads the config and returns
 * the flag.
 */
package com.ixvirel.config

import com.ixvirel.IxviRel

/**
 * Validates config values and logs warnings for out-of-range settings.
 *
 * Checks performed:
 * - TPS thresholds in valid range (1-20)
 * - Positive radii and intervals
 * - Consistency (healthy_tps > critical_tps)
 */
object ConfigValidator {

    /**
     * Validate the entire config and log warnings for invalid values.
     * Returns true if config is valid (no critical issues).
     */
    fun validate(config: IxviRelConfig): Boolean {
        // The flag only ever goes from true to false, so checks keep running after a failure and
        // every problem is logged in one pass.
        var valid = true

        // --- TickThrottle ---
        if (config.tickThrottle.tpsThreshold !in 1.0..20.0) {
            // Kotlin's closed range 1.0..20.0 includes both ends, so 20.0 passes while 0.5 or 20.1
            // fails; a NaN threshold also fails because no comparison with NaN holds.
            IxviRel.LOGGER.warn("tick_throttle.tps_threshold must be between 1 and 20, got ${config.tickThrottle.tpsThreshold}")
            valid = false
        }
        if (config.tickThrottle.nearPlayerRadius <= 0) {
            IxviRel.LOGGER.warn("tick_throttle.near_player_radius must be positive")
            valid = false
        }
        if (config.tickThrottle.farPlayerRadius <= config.tickThrottle.nearPlayerRadius) {
            // The far radius must be strictly larger, so equal radii such as 32 and 32 are
            // rejected.
            IxviRel.LOGGER.warn("tick_throttle.far_player_radius must be greater than near_player_radius")
            valid = false
        }
        if (config.tickThrottle.midSkipInterval !in 2..10) {
            // The Int range 2..10 is inclusive, so 2 and 10 pass while 1 or 11 fail.
            IxviRel.LOGGER.warn("tick_throttle.mid_skip_interval must be between 2 and 10")
            valid = false
        }
        if (config.tickThrottle.farSkipInterval !in 2..20) {
            IxviRel.LOGGER.warn("tick_throttle.far_skip_interval must be between 2 and 20")
            valid = false
        }

        // --- AiFreeze ---
        if (config.aiFreeze.tpsThreshold !in 1.0..20.0) {
            IxviRel.LOGGER.warn("ai_freeze.tps_threshold must be between 1 and 20, got ${config.aiFreeze.tpsThreshold}")
            valid = false
        }
        if (config.aiFreeze.freezeRadius <= 0) {
            IxviRel.LOGGER.warn("ai_freeze.freeze_radius must be positive")
            valid = false
        }
        if (config.aiFreeze.cleanupIntervalTicks < 20) {
            // 20 passes and 19 fails.
            IxviRel.LOGGER.warn("ai_freeze.cleanup_interval_ticks must be at least 20")
            valid = false
        }

        // --- AdaptiveSpawn ---
        if (config.adaptiveSpawn.healthyTps <= config.adaptiveSpawn.criticalTps) {
            // Only the ordering is checked here, not the 1 to 20 bound applied to the other TPS
            // fields; equal values such as 18.0 and 18.0 fail.
            IxviRel.LOGGER.warn("adaptive_spawn.healthy_tps must be greater than critical_tps")
            valid = false
        }
        if (config.adaptiveSpawn.maxLocalDensity < 0) {
            IxviRel.LOGGER.warn("adaptive_spawn.max_local_density must not be negative (0 = disabled)")
            valid = false
        }
        if (config.adaptiveSpawn.densityCheckRadius < 1) {
            IxviRel.LOGGER.warn("adaptive_spawn.density_check_radius must be at least 1")
            valid = false
        }
        if (config.adaptiveSpawn.nearPlayerSpawnProtectRadius < 0) {
            IxviRel.LOGGER.warn("adaptive_spawn.near_player_spawn_protect_radius must not be negative (0 = disabled)")
            valid = false
        }

        // --- BatchDespawn ---
        if (config.batchDespawn.tpsThreshold !in 1.0..20.0) {
            IxviRel.LOGGER.warn("batch_despawn.tps_threshold must be between 1 and 20, got ${config.batchDespawn.tpsThreshold}")
            valid = false
        }
        if (config.batchDespawn.checkIntervalTicks < 20) {
            IxviRel.LOGGER.warn("batch_despawn.check_interval_ticks must be at least 20")
            valid = false
        }
        if (config.batchDespawn.targetPokemonPerWorld < 0) {
            IxviRel.LOGGER.warn("batch_despawn.target_pokemon_per_world must not be negative")
            valid = false
        }
        if (config.batchDespawn.maxPokemonPerWorld <= config.batchDespawn.targetPokemonPerWorld) {
            // Strict ordering, so a target of 200 needs a max of at least 201, and a target of 0
            // needs a max of at least 1.
            IxviRel.LOGGER.warn("batch_despawn.max_pokemon_per_world must be greater than target_pokemon_per_world")
            valid = false
        }
        if (config.batchDespawn.maxDespawnPerCycle < 1) {
            IxviRel.LOGGER.warn("batch_despawn.max_despawn_per_cycle must be at least 1")
            valid = false
        }
        if (config.batchDespawn.minDespawnRadius < 0) {
            IxviRel.LOGGER.warn("batch_despawn.min_despawn_radius must not be negative")
            valid = false
        }
        if (config.batchDespawn.maxEntityAgeTicks < 0) {
            IxviRel.LOGGER.warn("batch_despawn.max_entity_age_ticks must not be negative (0 = disabled)")
            valid = false
        }
        if (config.batchDespawn.spawnGracePeriodTicks < 0) {
            IxviRel.LOGGER.warn("batch_despawn.spawn_grace_period_ticks must not be negative (0 = disabled)")
            valid = false
        }

        // --- Emergency ---
        if (config.emergency.tpsThreshold !in 1.0..20.0) {
            IxviRel.LOGGER.warn("emergency.tps_threshold must be between 1 and 20, got ${config.emergency.tpsThreshold}")
            valid = false
        }
        if (config.emergency.skipInterval < 2) {
            // Only a lower bound applies here, unlike the capped tick throttle intervals.
            IxviRel.LOGGER.warn("emergency.skip_interval must be at least 2")
            valid = false
        }
        if (config.emergency.freezeRadius <= 0) {
            IxviRel.LOGGER.warn("emergency.freeze_radius must be positive")
            valid = false
        }

        // --- TpsMonitor ---
        if (config.tpsMonitor.sampleWindow < 10) {
            // Together with the next check, this keeps the window within 10..1000 inclusive.
            IxviRel.LOGGER.warn("tps_monitor.sample_window must be at least 10")
            valid = false
        }
        if (config.tpsMonitor.sampleWindow > 1000) {
            IxviRel.LOGGER.warn("tps_monitor.sample_window must be at most 1000")
            valid = false
        }

        // --- Cross-section consistency checks (warnings only) ---

        // Emergency TPS should be below TickThrottle TPS (escalation)
        if (config.emergency.tpsThreshold >= config.tickThrottle.tpsThreshold) {
            // These consistency checks use >=, so equal thresholds warn too, and they never touch
            // valid; an emergency threshold of 15.0 against a tick throttle threshold of 15.0 logs
            // a warning but still returns true.
            IxviRel.LOGGER.warn("emergency.tps_threshold (${config.emergency.tpsThreshold}) should be lower than tick_throttle.tps_threshold (${config.tickThrottle.tpsThreshold}) for proper escalation")
        }

        // Emergency TPS should be below AiFreeze TPS (escalation)
        if (config.emergency.tpsThreshold >= config.aiFreeze.tpsThreshold) {
            IxviRel.LOGGER.warn("emergency.tps_threshold (${config.emergency.tpsThreshold}) should be lower than ai_freeze.tps_threshold (${config.aiFreeze.tpsThreshold}) for proper escalation")
        }

        // FarSkipInterval should be >= MidSkipInterval
        if (config.tickThrottle.farSkipInterval < config.tickThrottle.midSkipInterval) {
            // Equal intervals pass; only a far interval below the mid one warns, for example far 3
            // with mid 5, even though both values passed their own ranges above.
            IxviRel.LOGGER.warn("tick_throttle.far_skip_interval (${config.tickThrottle.farSkipInterval}) should be >= mid_skip_interval (${config.tickThrottle.midSkipInterval})")
        }

        // FreezeRadius should not be larger than NearPlayerRadius
        if (config.aiFreeze.freezeRadius > config.tickThrottle.nearPlayerRadius) {
            // An equal radius does not warn; only a freeze radius strictly larger than the
            // near-player radius does.
            IxviRel.LOGGER.warn("ai_freeze.freeze_radius (${config.aiFreeze.freezeRadius}) should be <= tick_throttle.near_player_radius (${config.tickThrottle.nearPlayerRadius}) to avoid Pokemon with frozen AI near players")
        }

        // False means at least one range check failed; the consistency warnings above have no
        // effect on this result.
        return valid
    }

}
