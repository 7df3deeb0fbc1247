/*
 * Tests EmergencyManager at 10 TPS (100 ms per tick) against a threshold set to 12. Activation is
 * logged once, forces a despawn sweep, freezes AI within a smaller radius, throttles walkers
 * harder and cancels spawn events. Mode ends once TPS reaches the threshold plus two. The second
 * test checks that this margin holds emergency mode on at 12.5 TPS and lets it clear at about 16.7
 * TPS.
 */
package com.ixvirel

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.entity.SpawnEvent
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.ixvirel.feature.aifreeze.AiFreezeManager
import com.ixvirel.feature.despawn.BatchDespawnManager
import com.ixvirel.feature.emergency.EmergencyManager
import net.minecraft.world.entity.Entity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class EmergencyTest {
    companion object {
        @BeforeAll
        @JvmStatic
        fun start() = TestHost.start(config = "[tps_monitor]\nsample_window = 10\n[batch_despawn]\ncheck_interval_ticks = 1000\n")
    }

    /**
     * Counts every activation message in the whole log, so tests compare the count before and
     * after.
     */
    private fun activations() = Regex("EMERGENCY MODE ACTIVATED").findAll(TestHost.log).count()

    @Test
    fun `at 10 TPS emergency mode activates once, sweeps, throttles harder and blocks spawns`() {
        TestHost.command("ixvirel set emergency.tps_threshold 12")
        TestHost.clearLevel()
        TestHost.player(0.0, 0.0)
        // Walkers at 48 and 100 blocks from the player.
        val walkers = listOf(TestHost.walker(48.0), TestHost.walker(100.0))
        val before = activations()
        TestHost.tick(12, msPerTick = 100)

        // Twelve ticks at 100 ms fill the window with 10 TPS samples, below 12, which activates
        // the mode exactly once.
        assertEquals(before + 1, activations())
        // The interval check is far off, so only the forced sweep can have counted.
        assertEquals(2, BatchDespawnManager.worldCounts["minecraft:overworld"])
        assertEquals("Emergency: ENABLED >>> ACTIVE <<<", TestHost.command("ixvirel status").last())

        // 28 blocks is inside the usual freeze radius (32) but beyond the emergency one (24).
        val idle = TestHost.pokemon(28.0, 0.0)
        val start = walkers.map { it.position().z }
        TestHost.tick(20, msPerTick = 100)
        assertTrue(AiFreezeManager.getFrozenCount() >= 1)
        assertEquals(28.0, idle.position().x)
        // Each walker moved exactly four steps of 0.25 along z in 20 ticks.
        walkers.zip(start).forEach { (walker, z) -> assertEquals(4.0, (walker.position().z - z) / 0.25) }

        val event = SpawnEvent<Entity>(PokemonEntity(TestHost.level, Pokemon(TestHost.species, 5)).apply { setPos(100.0, 64.0, 50.0) })
        CobblemonEvents.ENTITY_SPAWN.post(event)
        // The spawn event is canceled while emergency mode is active.
        assertTrue(event.isCanceled)

        TestHost.command("ixvirel set emergency.tps_threshold 5")
        // Lowering the threshold to 5 puts 10 TPS above 5 + 2, so one tick ends the mode.
        TestHost.tick(1, msPerTick = 100)
        assertFalse(EmergencyManager.isEmergencyActive)
        assertTrue(TestHost.log.contains("Emergency mode deactivated - TPS recovered: "))
    }

    @Test
    fun `emergency mode holds until TPS clears its threshold by two`() {
        TestHost.command("ixvirel set emergency.tps_threshold 12")
        TestHost.tick(12, msPerTick = 100)
        assertTrue(EmergencyManager.isEmergencyActive)
        // 80 ms is 12.5 TPS. That is above 12 but below 12 + 2 = 14, so the mode stays on.
        TestHost.tick(12, msPerTick = 80)
        assertTrue(EmergencyManager.isEmergencyActive)
        // 60 ms is about 16.7 TPS, above 14, so the mode ends.
        TestHost.tick(12, msPerTick = 60)
        assertFalse(EmergencyManager.isEmergencyActive)
    }
}
