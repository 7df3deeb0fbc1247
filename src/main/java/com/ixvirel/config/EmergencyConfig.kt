package com.ixvirel.config

/**
 * Emergency freeze configuration.
 */
data class EmergencyConfig(
    val enabled: Boolean = true,
    // Freeze triggers once TPS drops below this value.
    val tpsThreshold: Double = 12.0,
    // Tick skip interval applied while freezing.
    val skipInterval: Int = 5,
    // Radius around players used by the freeze.
    val freezeRadius: Int = 24,
    val blockAllSpawns: Boolean = true,
    val forceDespawnSweep: Boolean = true
)
