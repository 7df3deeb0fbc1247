package com.ixvirel.config

/**
 * Tick-throttle configuration.
 */
data class TickThrottleConfig(
    val enabled: Boolean = true,
    // Throttling applies when TPS drops below this threshold.
    val tpsThreshold: Double = 18.0,
    // Distance tiers around players and the tick skip intervals applied to them.
    val nearPlayerRadius: Int = 32,
    val farPlayerRadius: Int = 64,
    val midSkipInterval: Int = 2,
    val farSkipInterval: Int = 3
)
