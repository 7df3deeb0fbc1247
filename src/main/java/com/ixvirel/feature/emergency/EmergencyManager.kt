/*
 * Tracks an emergency flag from server TPS. It turns the flag on when TPS drops below the
 * configured threshold, and off only once TPS reaches the threshold plus a fixed margin. A
 * post-tick listener, registered in initialize(), reads the config and TpsMonitor on every tick
 * and updates the flag. It then compares the flag with the previous tick's state, so each
 * transition is logged once and may trigger one forced despawn sweep. AdaptiveSpawnManager reads
 * isEmergencyActive to block spawns.
 */
package com.ixvirel.feature.emergency

import com.ixvirel.IxviRel
import com.ixvirel.config.ConfigManager
import com.ixvirel.core.TpsMonitor
import com.ixvirel.feature.OptimizationFeature
import com.ixvirel.feature.despawn.BatchDespawnManager
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.tick.ServerTickEvent

object EmergencyManager : OptimizationFeature {
    override val name = "emergency"
    override val enabled get() = ConfigManager.config.emergency.enabled

    @Volatile
    var isEmergencyActive = false
        private set

    /**
     * Holds the previous tick's flag so activation and deactivation are each detected only on the
     * tick they happen.
     */
    private var lastEmergencyState = false

    // Hysteresis margin: must recover this many TPS above threshold before deactivating
    private const val RECOVERY_MARGIN = 2.0

    override fun initialize() {
        NeoForge.EVENT_BUS.addListener<ServerTickEvent.Post> {
            val cfg = ConfigManager.config.emergency

            if (!cfg.enabled) {
                if (isEmergencyActive) {
                    isEmergencyActive = false
                    IxviRel.LOGGER.info("Emergency mode disabled by config")
                }
                // Resetting this means that, if the config is re-enabled while TPS is still low,
                // activation is logged again and a sweep is forced again.
                lastEmergencyState = false
                return@addListener
            }

            val tps = TpsMonitor.currentTps

            // Hysteresis: activate below threshold, deactivate above threshold + margin
            isEmergencyActive = if (isEmergencyActive) {
                // Example: with a threshold of 15, the flag turns on at 14.9 and stays on until
                // TPS reaches 17.0.
                tps < cfg.tpsThreshold + RECOVERY_MARGIN
            } else {
                tps < cfg.tpsThreshold
            }

            if (isEmergencyActive && !lastEmergencyState) {
                IxviRel.LOGGER.warn(
                    "EMERGENCY MODE ACTIVATED - TPS: %.1f (threshold: %.1f)".format(tps, cfg.tpsThreshold)
                )

                // Force an immediate despawn sweep
                if (cfg.forceDespawnSweep) {
                    BatchDespawnManager.forceNextSweep()
                }
            } else if (!isEmergencyActive && lastEmergencyState) {
                IxviRel.LOGGER.info("Emergency mode deactivated - TPS recovered: %.1f".format(tps))
            }

            // This must run after both edge checks, or the transitions would never be seen.
            lastEmergencyState = isEmergencyActive
        }
    }

    /**
     * The config is re-read on every tick, so a reload needs no extra work.
     */
    override fun onConfigReload() {}
}
