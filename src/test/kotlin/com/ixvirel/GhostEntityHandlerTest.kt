/*
 * Adds players at x 0, 10 and 1000, then a Pokemon at x 5, and checks that its delegate was ticked
 * three times and synced the species Pikachu.
 */
package com.ixvirel

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GhostEntityHandlerTest {
    @Test
    fun `joining the level and each player starting to track tick the delegate`() {
        TestHost.start()
        TestHost.player(0.0, 0.0, "Ash")
        TestHost.player(10.0, 0.0, "Misty")
        TestHost.player(1000.0, 0.0, "Brock")

        val pokemon = TestHost.pokemon(5.0, 0.0)
        assertEquals(3, pokemon.delegate.ticks)
        assertEquals("Pikachu", pokemon.delegate.syncedSpecies)
    }
}
