/*
 * Immutable AI freeze settings, where any value not supplied takes its default.
 */
package com.ixvirel.config

data class AiFreezeConfig(
    val enabled: Boolean = true,
    val tpsThreshold: Double = 18.0,
    val freezeRadius: Int = 32,
    val cleanupIntervalTicks: Int = 200
)
