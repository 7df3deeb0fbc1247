package com.ixvirel

import com.ixvirel.command.IxviRelCommand
import com.ixvirel.compat.ServerCoreCompat
import com.ixvirel.config.ConfigManager
import com.ixvirel.core.FeatureManager
import com.ixvirel.core.PlayerTracker
import com.ixvirel.core.TpsMonitor
import com.ixvirel.feature.aifreeze.AiFreezeManager
import com.ixvirel.feature.despawn.BatchDespawnManager
import com.ixvirel.feature.emergency.EmergencyManager
import com.ixvirel.feature.ghostfix.GhostEntityHandler
import com.ixvirel.feature.spawnrate.AdaptiveSpawnManager
import com.ixvirel.feature.tickthrottle.TickThrottleManager
import net.neoforged.fml.common.Mod
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Main entry point for IxviRel.
 * Orchestrates lifecycle of all optimization features.
 *
 * Startup (all in the constructor):
 * 1. Load config
 * 2. Initialize server core compatibility
 * 3. Initialize TPS monitor
 * 4. Initialize player tracker
 * 5. Initialize ghost entity handler
 * 6. Register and initialize feature managers
 * 7. Register commands
 */
@Mod(IxviRel.MOD_ID)
class IxviRel {
    companion object {
        const val MOD_ID = "ixvirel"
        val LOGGER: Logger = LoggerFactory.getLogger(MOD_ID)
    }

    init {
        LOGGER.info("[IxviRel] Initializing...")

        // Config is loaded first so that every later initializer and feature manager reads the
        // values from the file, not defaults.
        ConfigManager.load()
        ServerCoreCompat.initialize()
        TpsMonitor.initialize()
        PlayerTracker.initialize()
        GhostEntityHandler.initialize()

        // Registration order: Emergency > TickThrottle > AiFreeze > AdaptiveSpawn > BatchDespawn
        FeatureManager.register(EmergencyManager)
        FeatureManager.register(TickThrottleManager)
        FeatureManager.register(AiFreezeManager)
        FeatureManager.register(AdaptiveSpawnManager)
        FeatureManager.register(BatchDespawnManager)

        FeatureManager.initializeAll()
        // Commands are registered last; they read state from the monitor and managers set up
        // above.
        IxviRelCommand.register()

        // Reads config after loading, so the logged threshold is the one from the file.
        LOGGER.info("[IxviRel] Loaded successfully. TPS threshold: ${ConfigManager.config.tickThrottle.tpsThreshold}")
    }
}
