/*
 * Tests the adaptive spawn feature by attaching a Cobblemon PlayerSpawner to the level's custom
 * spawners and setting the tick length through msPerTick, then reading the result from the Pokemon
 * count and from AdaptiveSpawnManager's counters. Settings are changed with the "ixvirel set"
 * command. The counters are never reset, so each check compares a counter before and after a run
 * of ticks. A spawner left on the level would keep spawning into later tests, so each test ends by
 * removing spawners and entities.
 */
package com.ixvirel

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.entity.SpawnEvent
import com.cobblemon.mod.common.api.spawning.spawner.PlayerSpawner
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.ixvirel.feature.spawnrate.AdaptiveSpawnManager
import net.minecraft.world.entity.Entity
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class AdaptiveSpawnTest {
    companion object {
        @BeforeAll
        @JvmStatic
        fun start() = TestHost.start(config = "[tps_monitor]\nsample_window = 10\n[emergency]\nenabled = false\n[adaptive_spawn]\nmax_local_density = 0\n")
    }

    @AfterEach
    fun clear() {
        // The spawner added by withSpawner is ticked by the level, so it is removed before the
        // next test builds its own.
        TestHost.level.customSpawners.clear()
        TestHost.clearLevel()
    }

    private fun pokemonCount() = TestHost.level.allEntities.count { it is PokemonEntity }

    private fun withSpawner() {
        TestHost.clearLevel()
        // One player at the origin and one Pokemon 100 blocks away, so the level starts with
        // exactly one Pokemon.
        val player = TestHost.player(0.0, 0.0)
        TestHost.pokemon(100.0, 0.0)
        // A window of fast ticks, so the ramp starts from full speed.
        TestHost.tick(12)
        // The spawner is added only after the fast window is full, so its first pass already sees
        // full speed.
        TestHost.level.customSpawners.add(PlayerSpawner(player, 1)::tick)
    }

    /** Cobblemon's spawn event for a Pokemon at x; true when it may spawn. */
    private fun spawn(x: Double): Boolean {
        // A level-5 Pokemon placed at x, 64, 0 is posted through Cobblemon's spawn event, and any
        // handler may cancel it.
        val event = SpawnEvent<Entity>(PokemonEntity(TestHost.level, Pokemon(TestHost.species, 5)).apply { setPos(x, 64.0, 0.0) })
        CobblemonEvents.ENTITY_SPAWN.post(event)
        return !event.isCanceled
    }

    @Test
    fun `spawn passes follow the TPS ramp and are skipped before they run`() {
        TestHost.command("ixvirel set adaptive_spawn.throttle_spawn_passes true")
        withSpawner()
        TestHost.tick(20)
        // 21 is the one Pokemon from withSpawner plus one spawn for each of the 20 full-speed
        // ticks.
        assertEquals(21, pokemonCount())

        // 80 ms per tick is 12.5 TPS, below the ramp's start at 15. The 12 ticks refill the window
        // before the counters are read.
        TestHost.tick(12, msPerTick = 80)
        val count = pokemonCount()
        val skipped = AdaptiveSpawnManager.skippedSpawnPasses
        TestHost.tick(20, msPerTick = 80)
        assertEquals(count, pokemonCount())
        // At 0% every one of the 20 passes counts as skipped and adds no Pokemon.
        assertEquals(skipped + 20, AdaptiveSpawnManager.skippedSpawnPasses)
        assertTrue(TestHost.command("ixvirel status").any { it.startsWith("Adaptive Spawn: ENABLED (0% spawn rate") })

        // About 17.25 TPS sits halfway up the ramp from 15 to 19.5: every other pass runs.
        TestHost.tick(12, msPerTick = 58)
        // 58 ms per tick gives 1000 / 58 ≈ 17.24 TPS, and (17.24 − 15) / (19.5 − 15) ≈ 0.5. So
        // about 20 of the next 40 passes run, and 16..24 leaves slack on either side.
        val halfway = pokemonCount()
        TestHost.tick(40, msPerTick = 58)
        assertTrue(pokemonCount() - halfway in 16..24, "${pokemonCount() - halfway}")
        assertFalse(TestHost.log.contains("spawn hook did not apply"))
    }

    @Test
    fun `without pass throttling each spawn meets the probability gate`() {
        TestHost.command("ixvirel set adaptive_spawn.throttle_spawn_passes false")
        // Set before withSpawner, so the spawner's first pass already runs with throttling off.
        withSpawner()
        TestHost.tick(12, msPerTick = 80)
        val count = pokemonCount()
        val blocked = AdaptiveSpawnManager.blockedSpawns
        val skipped = AdaptiveSpawnManager.skippedSpawnPasses
        TestHost.tick(20, msPerTick = 80)
        assertEquals(count, pokemonCount())
        assertEquals(blocked + 20, AdaptiveSpawnManager.blockedSpawns)
        // With throttling off no pass is skipped. Each spawn reaches the probability gate, and at
        // 12.5 TPS all 20 are blocked.
        assertEquals(skipped, AdaptiveSpawnManager.skippedSpawnPasses)
    }

    @Test
    fun `the density limit blocks crowded spots, but never next to a player`() {
        // A density limit of 3 is exactly matched by the three Pokemon placed at x = 300. The
        // BeforeAll config started the limit at 0.
        TestHost.command("ixvirel set adaptive_spawn.max_local_density 3")
        TestHost.player(305.0, 0.0)
        repeat(3) { TestHost.pokemon(300.0, it.toDouble()) }
        // Full-speed ticks fill the window, so the rate gate lets these spawns through and only
        // the density check can cancel one.
        TestHost.tick(12)
        val densityBlocked = AdaptiveSpawnManager.densityBlockedSpawns

        // x = 330 lies 30 blocks from the cluster and 25 from the player, and is blocked. x = 310
        // lies 5 blocks from the player and passes despite the crowd. x = 400 is far from both and
        // passes.
        assertFalse(spawn(330.0))
        assertTrue(spawn(310.0))
        assertTrue(spawn(400.0))
        // Only the 330 spawn adds to the density counter.
        assertEquals(densityBlocked + 1, AdaptiveSpawnManager.densityBlockedSpawns)
        // The limit goes back to the start-up value, because the host and its config are shared by
        // all tests in the class.
        TestHost.command("ixvirel set adaptive_spawn.max_local_density 0")
    }
}
