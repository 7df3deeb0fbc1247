/*
 * Measures server speed from the wall-clock gap between one end-of-tick event and the next,
 * keeping the last N gaps in a ring buffer with a running sum. From their mean it publishes
 * milliseconds per tick and a TPS figure capped at 20. initialize must run before ticks start, and
 * a reload that changes the window size discards the samples collected so far.
 */
package com.ixvirel.core

import com.ixvirel.config.ConfigManager
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.tick.ServerTickEvent
import kotlin.math.min

object TpsMonitor {

    private var sampleWindow = 100

    private var tickDurations = LongArray(sampleWindow)
    private var index = 0
    private var lastTickNanos: Long = 0L
    private var sampleCount = 0

    private var runningTotal: Long = 0L

    @Volatile
    var currentTps: Double = 20.0
        private set

    fun initialize() {
        sampleWindow = ConfigManager.config.tpsMonitor.sampleWindow
        tickDurations = LongArray(sampleWindow)

        // Rolling average of tick durations over a ring buffer
        NeoForge.EVENT_BUS.addListener { _: ServerTickEvent.Post ->
            val now = System.nanoTime()
            // The first tick has no earlier tick to measure from, so it only records the
            // timestamp.
            if (lastTickNanos != 0L) {
                val elapsed = now - lastTickNanos
                // Until the buffer wraps, the slot being overwritten holds 0, so the total stays
                // the sum of real samples only.
                runningTotal -= tickDurations[index]
                tickDurations[index] = elapsed
                runningTotal += elapsed
                index = (index + 1) % sampleWindow
                if (sampleCount < sampleWindow) sampleCount++
                val avgNanos = runningTotal.toDouble() / sampleCount
                currentMspt = avgNanos / 1_000_000.0
                currentTps = min(20.0, 1_000_000_000.0 / avgNanos)
            }
            lastTickNanos = now
        }
    }

    @Volatile
    var currentMspt: Double = 50.0
        private set

    fun onConfigReload() {
        val newWindow = ConfigManager.config.tpsMonitor.sampleWindow
        if (newWindow != sampleWindow) {
            sampleWindow = newWindow
            // lastTickNanos is kept, so the next tick still produces a valid gap that goes into
            // the fresh buffer.
            tickDurations = LongArray(sampleWindow)
            index = 0
            sampleCount = 0
            runningTotal = 0L
        }
    }

    /**
     * Returns 1.0 at full speed, and 15 TPS gives 0.75.
     */
    fun healthFactor(): Double = currentTps / 20.0
}
