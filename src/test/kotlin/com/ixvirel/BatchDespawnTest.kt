/*
 * Tests BatchDespawnManager's sweeps, which run every 20 ticks while the TPS is below the
 * threshold. A sweep removes the farthest unprotected Pokemon toward the target count, capped per
 * cycle, and sends each tracking player one remove packet. Protected Pokemon are kept, and Pokemon
 * older than the age limit are removed whatever the count, except those near a player.
 * DespawnPriority's score formula is checked with worked numbers. Limits are set with "ixvirel
 * set", and each test starts from an empty level and from max 80, target 50.
 */
package com.ixvirel

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.ixvirel.config.ConfigManager
import com.ixvirel.feature.despawn.BatchDespawnManager
import com.ixvirel.feature.despawn.DespawnPriority
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.UUID

class BatchDespawnTest {
    companion object {
        @BeforeAll
        @JvmStatic
        fun start() {
            // Throttling and AI freeze are off, so only the despawn sweep removes or holds
            // entities.
            TestHost.start(config = "[tps_monitor]\nsample_window = 10\n[emergency]\nenabled = false\n" +
                "[tick_throttle]\nenabled = false\n[ai_freeze]\nenabled = false\n[batch_despawn]\ncheck_interval_ticks = 20\n")
            // 70 ms per tick is about 14.3 TPS. These 12 ticks fill the 10-sample window before
            // any test runs.
            TestHost.tick(12, msPerTick = 70)
        }
    }

    @BeforeEach
    fun clear() {
        TestHost.clearLevel()
        set("batch_despawn.max_pokemon_per_world 80", "batch_despawn.target_pokemon_per_world 50")
    }

    /** Each setting is validated on its own, so the order matters: max must stay above target. */
    private fun set(vararg settings: String) = settings.forEach { assertTrue(TestHost.command("ixvirel set $it").single().startsWith("[IxviRel] Set"), it) }

    /** Ticks below the threshold until the next check, whose sweep then has run. */
    private fun sweep() {
        // Ticks at least once and stops on the next multiple of 20, so a sweep has run even when
        // the count is already a multiple of 20.
        do TestHost.tick(1, msPerTick = 70) while (TestHost.server.tickCount % 20 != 0)
    }

    @Test
    fun `a sweep culls the farthest toward the target, capped, with one packet per tracking player`() {
        set("batch_despawn.target_pokemon_per_world 2", "batch_despawn.max_pokemon_per_world 3", "batch_despawn.max_despawn_per_cycle 4")
        val players = listOf(TestHost.player(0.0, 0.0, "Ash"), TestHost.player(10.0, 0.0, "Misty"))
        // Eight walkers at x = 50, 60, …, 120, all farther than either player.
        val pokemon = (1..8).map { TestHost.walker(40.0 + it * 10) }

        sweep()
        val removed = pokemon.filter { it.isRemoved }
        // Eight exceeds max 3, so the sweep aims at target 2 and would remove 6. The cap of 4
        // takes the four farthest, x = 90 to 120, leaving a count of 4.
        assertEquals(pokemon.takeLast(4), removed)
        assertEquals(4, BatchDespawnManager.worldCounts["minecraft:overworld"])
        for (player in players) {
            val packets = player.connection.sent.filterIsInstance<ClientboundRemoveEntitiesPacket>()
            // Each player gets exactly one remove packet, and it carries all four removed ids.
            assertEquals(removed.map { it.id }.toSet(), packets.single().entityIds.toSet())
        }

        sweep()
        // The second sweep removes the remaining two over target, keeping the nearest two at x =
        // 50 and 60.
        assertEquals(pokemon.take(2), pokemon.filter { !it.isRemoved })
        assertTrue(TestHost.command("ixvirel status").contains("  Pokemon per world: overworld: 2"))
    }

    @Test
    fun `protected Pokemon are never swept`() {
        set("batch_despawn.target_pokemon_per_world 0", "batch_despawn.max_pokemon_per_world 1", "batch_despawn.max_despawn_per_cycle 50")
        TestHost.command("ixvirel blacklist add Eevee")
        TestHost.player(0.0, 0.0)
        fun far(species: Species = TestHost.species, setup: PokemonEntity.() -> Unit = {}) = TestHost.pokemon(100.0, 0.0, species, setup)
        // Each entry is kept for a different reason: shiny, legendary, mythical or ultra_beast
        // label, blacklisted species, persistence required, in a battle, busy, owned, or 20 blocks
        // from the player.
        val kept = listOf(
            far { pokemon.shiny = true },
            far(Species("Mewtwo", 150, "legendary")),
            far(Species("Mew", 151, "mythical")),
            far(Species("Nihilego", 793, "ultra_beast")),
            far(Species("Eevee", 133)),
            far { setPersistenceRequired() },
            far { battleId = UUID.randomUUID() },
            far { isBusy = true },
            far { ownerUUID = UUID.randomUUID() },
            TestHost.pokemon(20.0, 0.0),
        )
        // An unprotected Pokemon at the same distance, which must be removed, so the sweep is
        // known to have run.
        val plain = far()

        sweep()
        assertTrue(plain.isRemoved)
        kept.forEach { assertFalse(it.isRemoved, it.pokemon.species.name) }
        // Eevee is taken off the blacklist so later tests start without it.
        TestHost.command("ixvirel blacklist remove Eevee")
    }

    @Test
    fun `Pokemon past the maximum age are swept whatever the count, outside the minimum radius`() {
        set("batch_despawn.max_entity_age_ticks 100")
        TestHost.player(0.0, 0.0)
        val old = TestHost.pokemon(100.0, 0.0) { tickCount = 5000 }
        val oldNear = TestHost.pokemon(20.0, 0.0) { tickCount = 5000 }
        val young = TestHost.pokemon(-100.0, 0.0)

        sweep()
        assertTrue(old.isRemoved)
        // oldNear is as old as old but 20 blocks from the player, inside the minimum radius.
        assertFalse(oldNear.isRemoved || young.isRemoved)
        assertTrue(TestHost.command("ixvirel status").contains("Batch Despawn: ENABLED (last cycle: 1 removed, 1 aged out)"))
        set("batch_despawn.max_entity_age_ticks 36000")
    }

    @Test
    fun `scores rise with distance and fall with level and age`() {
        // 50 blocks away, level 5, ten minutes old: 2500 / 100 + (101 - 5) - 10.
        val entity = PokemonEntity(TestHost.level, Pokemon(TestHost.species, 5)).apply { tickCount = 12000 }
        // score can return null, so the test asserts it is present.
        assertEquals(111.0, DespawnPriority.score(entity, 2500.0, ConfigManager.config.batchDespawn)!!.score, 1e-9)
    }
}
