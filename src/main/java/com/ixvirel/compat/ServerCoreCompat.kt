package com.ixvirel.compat

import com.ixvirel.IxviRel
import com.ixvirel.config.ConfigManager
import net.neoforged.fml.ModList

/**
 * Detects ServerCore and reports which features should be suppressed.
 *
 * ServerCore already handles entity activation ranges, so TickThrottle and
 * AIFreeze are suppressed when it is present to avoid double tick-skipping.
 *
 * AdaptiveSpawn, BatchDespawn and Emergency remain active alongside ServerCore.
 */
object ServerCoreCompat {

    /**
     * Set once by initialize(); stays false until then, so onConfigReload() before initialize()
     * never suppresses anything.
     */
    var isServerCoreLoaded: Boolean = false
        private set

    /**
     * True when ServerCore is detected AND the server operator has enabled
     * compat.auto_disable_with_servercore in their config.
     */
    var shouldSuppressTickOptimizations: Boolean = false
        private set

    fun initialize() {
        // The ServerCore mod id is matched exactly; a different id leaves both flags false and no
        // warning is logged.
        isServerCoreLoaded = ModList.get().isLoaded("servercore")
        // Both ServerCore and the config opt-in are required; either one false keeps TickThrottle
        // and AIFreeze running.
        shouldSuppressTickOptimizations =
            isServerCoreLoaded && ConfigManager.config.compat.autoDisableWithServerCore

        if (isServerCoreLoaded) {
            if (shouldSuppressTickOptimizations) {
                IxviRel.LOGGER.warn(
                    "[IxviRel] ServerCore detected — auto-disabling TickThrottle and AIFreeze " +
                    "to avoid double tick-skipping conflicts. ServerCore already handles entity " +
                    "activation ranges. AdaptiveSpawn, BatchDespawn and Emergency remain active. " +
                    "Set compat.auto_disable_with_servercore = false to override."
                )
            } else {
                // Warned rather than logged as info so the possible double tick-skipping is
                // noticed when the operator has opted out.
                IxviRel.LOGGER.warn(
                    "[IxviRel] ServerCore detected but compat auto-disable is OFF. " +
                    "TickThrottle and AIFreeze may conflict with ServerCore's entity activation ranges."
                )
            }
        }
    }

    /**
     * Recomputes the suppression flag from the current config, so it stays in
     * sync when the config value changes after startup.
     */
    fun onConfigReload() {
        // Reuses the cached load state because the mod list cannot change at runtime; only the
        // config half is re-read.
        shouldSuppressTickOptimizations = isServerCoreLoaded &&
            ConfigManager.config.compat.autoDisableWithServerCore
    }
}
