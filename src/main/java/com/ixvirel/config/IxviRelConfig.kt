package com.ixvirel.config

/**
 * Root configuration data class.
 * Each nested object holds the settings of one config section.
 */
data class IxviRelConfig(
    val tickThrottle: TickThrottleConfig = TickThrottleConfig(),
    val aiFreeze: AiFreezeConfig = AiFreezeConfig(),
    val adaptiveSpawn: AdaptiveSpawnConfig = AdaptiveSpawnConfig(),
    val batchDespawn: BatchDespawnConfig = BatchDespawnConfig(),
    val emergency: EmergencyConfig = EmergencyConfig(),
    val tpsMonitor: TpsMonitorConfig = TpsMonitorConfig(),
    val patches: PatchesConfig = PatchesConfig(),
    val compat: CompatConfig = CompatConfig()
)
