/*
 * Each test switches one caching patch with TestHost.patch and checks three things. A cached
 * answer is kept after its source changes. Setting the patch off shows the uncached answer. The
 * listed events, such as setForm, closeBattle or a showdown action, replace the cached value. The
 * caches cover showdown ids, the battle registry, battle getters, berry lookups, pasture tethering
 * and PC iterators.
 */
package com.ixvirel

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.api.berry.Berries
import com.cobblemon.mod.common.api.berry.Berry
import com.cobblemon.mod.common.api.storage.pc.PCStore
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor
import com.cobblemon.mod.common.block.BerryBlock
import com.cobblemon.mod.common.block.entity.BerryBlockEntity
import com.cobblemon.mod.common.block.entity.PokemonPastureBlockEntity
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.UUID

class CachePatchesTest {
    companion object {
        @BeforeAll
        @JvmStatic
        fun start() = TestHost.start()
    }

    /**
     * The battle is taken from ifSuccessful. If the start fails, reading the lateinit variable
     * throws, which fails the test.
     */
    private fun start(one: ServerPlayer, other: ServerPlayer): PokemonBattle {
        lateinit var battle: PokemonBattle
        BattleRegistry.startBattle(BattleFormat.GEN_9_SINGLES, BattleSide(PlayerBattleActor(one)), BattleSide(PlayerBattleActor(other)), false)
            .ifSuccessful { battle = it }
        return battle
    }

    @Test
    fun `showdown ids are computed once, and a Pokemon's again after setSpecies or setForm`() {
        val species = Species("Mr. Mime", 122)
        val pokemon = Pokemon(species, 5)
        TestHost.patch("cache_showdown_id", true)
        assertEquals("mrmime", pokemon.showdownId())
        // Renaming the species after its id was computed leaves the cached "mrmime" in place.
        species.setName("Mime Jr.")

        assertEquals("mrmime", species.showdownId())
        assertEquals("mrmime", pokemon.showdownId())
        pokemon.setForm(FormData("Galar"))
        // setForm and setSpecies each make the Pokemon compute its id again, giving "mrmime-galar"
        // and then "eevee".
        assertEquals("mrmime-galar", pokemon.showdownId())
        pokemon.setSpecies(Species("Eevee", 133))
        assertEquals("eevee", pokemon.showdownId())
        TestHost.patch("cache_showdown_id", false)
        // With the patch off the renamed species gives "mimejr".
        assertEquals("mimejr", species.showdownId())
    }

    @Test
    fun `started battles are found from the cache until closed or left`() {
        val (ash, gary, misty, brock) = listOf("Ash", "Gary", "Misty", "Brock").map { TestHost.player(0.0, 0.0, it) }
        TestHost.patch("cache_battle_registry", true)
        val first = start(ash, gary)
        val second = start(misty, brock)
        // The first battle is removed from battleMap directly, so only the cache can still find
        // it.
        BattleRegistry.battleMap.remove(first.battleId)

        assertSame(first, BattleRegistry.getBattle(first.battleId))
        assertSame(first, BattleRegistry.getBattleByParticipatingPlayer(gary))
        assertSame(first, BattleRegistry.getBattleByParticipatingPlayerId(ash.uuid))
        TestHost.patch("cache_battle_registry", false)
        // With the patch off, lookups read the registry and find nothing for the first battle.
        assertNull(BattleRegistry.getBattle(first.battleId))
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(gary))
        TestHost.patch("cache_battle_registry", true)
        // closeBattle drops the battle from the cache, while the second battle is still found.
        BattleRegistry.closeBattle(first)
        assertNull(BattleRegistry.getBattle(first.battleId))
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(gary))
        assertSame(second, BattleRegistry.getBattleByParticipatingPlayer(brock))
        // A disconnect by one player clears the battle for both of its players.
        BattleRegistry.INSTANCE.onPlayerDisconnect(misty)
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(misty))
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(brock))
    }

    @Test
    fun `battle getters answer the same until the next showdown action`() {
        val wild = BattleSide(BattleActor(UUID.randomUUID(), BattleActor.ActorType.WILD))
        val battle = PokemonBattle(BattleFormat.GEN_9_SINGLES, BattleSide(PlayerBattleActor(TestHost.player(0.0, 0.0))), wild)
        TestHost.patch("cache_battle_getters", false)
        // With the patch off, each read of actors returns a new object.
        assertNotSame(battle.actors, battle.actors)
        TestHost.patch("cache_battle_getters", true)
        val getters = listOf(battle::getSides, battle::getActors, battle::getPlayerUUIDs, battle::getPlayers)
        val first = getters.map { it() }
        assertTrue(battle.isPvW && !battle.isPvN && !battle.isPvP)

        // The wild actor is replaced in place by an NPC. Cached getters and isPvW still answer as
        // before the change.
        wild.actors[0] = BattleActor(UUID.randomUUID(), BattleActor.ActorType.NPC)
        getters.forEachIndexed { i, getter -> assertSame(first[i], getter()) }
        assertTrue(battle.isPvW && !battle.isPvN)
        // A showdown action clears the cached values, so actors is rebuilt and the battle now
        // reads as PvN.
        battle.writeShowdownAction(">p1 move 1")
        assertNotSame(first[1], battle.actors)
        assertTrue(!battle.isPvW && battle.isPvN)
    }

    @Test
    fun `berry blocks and their entities look their berry up once`() {
        val id = ResourceLocation.fromNamespaceAndPath("cobblemon", "oran")
        // The first Berry registered under the oran id.
        val oran = Berry(id).also { Berries.INSTANCE.register(it) }
        val block = BerryBlock(id)
        val entity = BerryBlockEntity(id)
        TestHost.patch("cache_berry_lookup", true)
        assertSame(oran, block.berry())
        assertSame(oran, entity.berry())
        // A second Berry registered under the same id. Existing blocks keep the first, and a new
        // block finds the newer one.
        val newer = Berry(id).also { Berries.INSTANCE.register(it) }

        assertSame(oran, block.berry())
        assertSame(oran, entity.berry())
        assertSame(newer, BerryBlock(id).berry())
        TestHost.patch("cache_berry_lookup", false)
        // With the patch off, each lookup goes to the registry and returns the newer Berry.
        assertSame(newer, block.berry())
        assertSame(newer, entity.berry())
    }

    @Test
    fun `a tethered Pokemon is looked for first where it was last found`() {
        val owner = UUID.randomUUID()
        val boxes = Cobblemon.INSTANCE.storage.getPC(owner, TestHost.level.registryAccess()).boxes
        val pokemon = Pokemon(TestHost.species, 5)
        // twin shares pokemon's uuid but is a separate object, so assertSame tells which slot a
        // lookup reached.
        val twin = object : Pokemon(TestHost.species, 5) {
            override fun getUuid(): UUID = pokemon.uuid
        }
        val tethering = PokemonPastureBlockEntity.Tethering(owner, pokemon.uuid)
        // The first lookup finds pokemon in box 1, slot 4, and the cache remembers where.
        boxes[1].set(4, pokemon)
        TestHost.patch("cache_pasture_tethering", true)
        assertSame(pokemon, tethering.pokemon)
        // twin sits in an earlier slot, so a search from the start would find it first.
        boxes[0].set(0, twin)

        assertSame(pokemon, tethering.pokemon)
        TestHost.patch("cache_pasture_tethering", false)
        // With the patch off the search from the start returns twin.
        assertSame(twin, tethering.pokemon)
        TestHost.patch("cache_pasture_tethering", true)
        boxes[0].set(0, null)
        boxes[1].set(4, null)
        boxes[2].set(7, pokemon)
        // Once the remembered slot is empty, the lookup still finds pokemon, now in box 2, slot 7.
        assertSame(pokemon, tethering.pokemon)
    }

    @Test
    fun `PC iterators give the occupied slots in order and keep the Iterator contract`() {
        val (a, b, c, d) = List(4) { Pokemon(TestHost.species, 5) }
        val store = PCStore(3)
        // Slot 29 in box 0, then slots 0 and 5 in box 2, so the iterator has to skip empty slots
        // and a whole empty box.
        store.boxes[0].set(29, a)
        store.boxes[2].set(0, b)
        store.boxes[2].set(5, c)
        TestHost.patch("cache_pc_iterators", true)
        for ((pc, expected) in listOf(store to listOf(a, b, c), store.boxes[2] to listOf(b, c))) {
            val iterator = pc.iterator()
            // hasNext is called twice to check that it does not advance the iterator.
            assertTrue(iterator.hasNext() && iterator.hasNext())
            expected.forEach { assertSame(it, iterator.next()) }
            assertFalse(iterator.hasNext())
            assertThrows<NoSuchElementException> { iterator.next() }
        }

        // The patched iterators read the slots as they go; the originals walk a copy.
        val one = PCStore(1)
        one.boxes[0].set(0, a)
        TestHost.patch("cache_pc_iterators", false)
        val copies = listOf(one.boxes[0].iterator(), one.iterator())
        TestHost.patch("cache_pc_iterators", true)
        val live = listOf(one.boxes[0].iterator(), one.iterator())
        // d is added after all four iterators exist. Only the live ones return it.
        one.boxes[0].set(1, d)
        copies.forEach { assertEquals(listOf(a), it.asSequence().toList()) }
        live.forEach { assertEquals(listOf(a, d), it.asSequence().toList()) }
    }
}
