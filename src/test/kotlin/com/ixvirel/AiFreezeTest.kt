/*
 * Checks AiFreezeManager while the TPS is below the threshold. A wild Pokemon 100 blocks from the
 * only player, with motion but no path, is frozen: its horizontal motion is zeroed and its place
 * kept, while its vertical motion stays. A Pokemon 20 blocks away keeps moving. A path given to
 * the frozen one is dropped, and bringing the player within 5 blocks unfreezes it. Once the
 * Pokemon are discarded, the 20-tick cleanup interval empties the frozen count. Tick throttling
 * and emergency mode are off, so only the freeze acts.
 */
package com.ixvirel

import com.ixvirel.feature.aifreeze.AiFreezeManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AiFreezeTest {
    @Test
    fun `far idle wild Pokemon freeze below the threshold until a player comes near, and stale ids go`() {
        TestHost.start(config = "[tps_monitor]\nsample_window = 10\n[emergency]\nenabled = false\n" +
            "[tick_throttle]\nenabled = false\n[ai_freeze]\ncleanup_interval_ticks = 20\n")
        val player = TestHost.player(0.0, 0.0)
        // 80 ms per tick is 12.5 TPS. The window is filled with slow samples before any Pokemon
        // exists, so freezing can start on the first tick they are present.
        TestHost.tick(12, msPerTick = 80)
        val idle = TestHost.pokemon(100.0, 0.0) { setDeltaMovement(0.3, -0.1, 0.3) }
        val near = TestHost.pokemon(20.0, 0.0)

        TestHost.tick(10, msPerTick = 80)
        assertEquals(1, AiFreezeManager.getFrozenCount())
        assertEquals(100.0, idle.position().x)
        assertEquals(0.0, idle.position().z)
        // Vertical motion of −0.1 is left alone while the x motion of 0.3 is zeroed.
        assertEquals(-0.1, idle.deltaMovement.y)
        assertEquals(0.0, idle.deltaMovement.x)
        assertNotEquals(20.0 to 0.0, near.position().x to near.position().z)

        // A path given to a frozen Pokemon is dropped rather than walked.
        idle.navigation.moveTo(100.0, 64.0, 50.0, 1.0)
        TestHost.tick(1, msPerTick = 80)
        // The path ends as done and the Pokemon's z has not moved toward 50.
        assertTrue(idle.navigation.isDone)
        assertEquals(0.0, idle.position().z)

        // The player is now 5 blocks from the frozen Pokemon.
        player.setPos(95.0, 64.0, 0.0)
        TestHost.tick(3, msPerTick = 80)
        assertEquals(0, AiFreezeManager.getFrozenCount())
        // Once unfrozen, the Pokemon has either taken up its path again or already moved along z.
        assertTrue(idle.navigation.isDone.not() || idle.position().z != 0.0)

        player.setPos(0.0, 64.0, 0.0)
        TestHost.tick(2, msPerTick = 80)
        val other = TestHost.pokemon(-100.0, 0.0)
        TestHost.tick(2, msPerTick = 80)
        // At least one, since both the Pokemon at x = 100 and the one at x = −100 are now far from
        // the player at the origin.
        assertTrue(AiFreezeManager.getFrozenCount() >= 1)
        other.discard()
        idle.discard()
        // 20 ticks cover one full cleanup interval, so ids of discarded entities have been dropped
        // by the end.
        TestHost.tick(20, msPerTick = 80)
        assertEquals(0, AiFreezeManager.getFrozenCount())
    }
}
