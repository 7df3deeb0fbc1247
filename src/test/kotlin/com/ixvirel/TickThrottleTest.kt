/*
 * Runs the tick throttle alone, with emergency and AI freeze off, at about 14.5 TPS. It counts the
 * 0.25-block AI steps each walker takes over 24 ticks, comparing walkers by their distance from
 * the one player and by whether they are owned, busy or in a battle.
 */
package com.ixvirel

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.ixvirel.feature.tickthrottle.TickThrottleManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

class TickThrottleTest {
    @Test
    fun `below the threshold far wild Pokemon skip AI steps by tier and severity, the rest never`() {
        TestHost.start(config = "[tps_monitor]\nsample_window = 10\n[emergency]\nenabled = false\n[ai_freeze]\nenabled = false\n")
        TestHost.player(0.0, 0.0)
        val near = TestHost.walker(20.0)
        val mid = TestHost.walker(48.0)
        val far = TestHost.walker(100.0)
        val kept = listOf(
            TestHost.walker(100.0) { ownerUUID = UUID.randomUUID() },
            TestHost.walker(100.0) { isBusy = true },
            TestHost.walker(100.0) { battleId = UUID.randomUUID() },
        )
        // About 14.5 TPS: severity (18 - 14.5) / (18 - 12) lifts the mid interval from 2 to 3 and
        // the far one from 3 to 4.
        TestHost.tick(12, msPerTick = 69)
        // Positions are recorded after twelve warm-up ticks, so the window of ten holds only slow
        // samples.
        val start = (kept + listOf(near, mid, far)).associateWith { it.position().z }
        TestHost.tick(24, msPerTick = 69)
        fun steps(entity: PokemonEntity) = (entity.position().z - start.getValue(entity)) / 0.25

        // Over 24 ticks, near and kept walkers step on every tick; mid, at interval 3, steps 24 /
        // 3 = 8 times; far, at interval 4, steps 24 / 4 = 6 times.
        assertEquals(24.0, steps(near))
        kept.forEach { assertEquals(24.0, steps(it)) }
        assertEquals(8.0, steps(mid))
        assertEquals(6.0, steps(far))
        // The measured ticks alone give 16 skips for mid and 18 for far, 34 in all, and the
        // warm-up ticks can only add to that.
        assertTrue(TickThrottleManager.ticksSkipped >= 34)
        assertTrue(TestHost.command("ixvirel status").any { Regex("  Skipped: [1-9]\\d*/[1-9]\\d* ticks .*").matches(it) })
    }
}
