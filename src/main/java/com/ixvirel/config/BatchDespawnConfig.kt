/*
 * Immutable batch despawn settings with per-field defaults, covering protection toggles and a
 * species blacklist that stays empty unless supplied.
 */
package com.ixvirel.config

/**
 * At the standard 20 ticks per second, the default 36000-tick age limit is 30 minutes and the
 * 600-tick grace period is 30 seconds.
 */
data class BatchDespawnConfig(
    val enabled: Boolean = true,
    val tpsThreshold: Double = 18.0,
    val checkIntervalTicks: Int = 200,
    val maxPokemonPerWorld: Int = 80,
    val targetPokemonPerWorld: Int = 50,
    val maxDespawnPerCycle: Int = 50,
    val minDespawnRadius: Int = 32,
    val maxEntityAgeTicks: Int = 36000,
    val spawnGracePeriodTicks: Int = 600,
    val protectShiny: Boolean = true,
    val protectLegendary: Boolean = true,
    val protectMythical: Boolean = true,
    val protectUltraBeast: Boolean = true,
    val protectPlayerNpc: Boolean = true,
    val speciesBlacklist: List<String> = emptyList()
)
