/*
 * Immutable adaptive spawn settings, where each value not supplied falls back to its default.
 */
package com.ixvirel.config

data class AdaptiveSpawnConfig(
    val enabled: Boolean = true,
    val throttleSpawnPasses: Boolean = true,
    val healthyTps: Double = 19.5,
    val criticalTps: Double = 15.0,
    val maxLocalDensity: Int = 15,
    val densityCheckRadius: Int = 48,
    val nearPlayerSpawnProtectRadius: Int = 16
)
