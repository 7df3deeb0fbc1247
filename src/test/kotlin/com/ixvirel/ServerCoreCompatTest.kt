/*
 * Starts the host with servercore among the loaded mods and shows that the tick throttle and AI
 * freeze do nothing during slow ticks. Setting compat.auto_disable_with_servercore to false then
 * brings both into play without a restart.
 */
package com.ixvirel

import com.ixvirel.feature.aifreeze.AiFreezeManager
import com.ixvirel.feature.tickthrottle.TickThrottleManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerCoreCompatTest {
    @Test
    fun `with ServerCore present the throttle and freeze stand down until the flag is cleared`() {
        TestHost.start(config = "[tps_monitor]\nsample_window = 10\n[emergency]\nenabled = false\n", mods = listOf("servercore"))
        assertTrue(TestHost.log.contains("[IxviRel] ServerCore detected — auto-disabling TickThrottle and AIFreeze"))
        TestHost.player(0.0, 0.0)
        repeat(4) { TestHost.pokemon(100.0, it * 10.0) }

        // At 80 ms a tick, 12.5 TPS, the throttle still checks no tick and nothing freezes.
        TestHost.tick(24, msPerTick = 80)
        assertEquals(0L, TickThrottleManager.ticksChecked)
        assertEquals(0, AiFreezeManager.getFrozenCount())

        TestHost.command("ixvirel set compat.auto_disable_with_servercore false")
        // Sixty more slow ticks after the flag is cleared are enough for skips and frozen entities
        // to appear.
        TestHost.tick(60, msPerTick = 80)
        assertTrue(TickThrottleManager.ticksSkipped > 0)
        assertTrue(AiFreezeManager.getFrozenCount() > 0)
    }
}
