/*
 * Each test switches one named patch with TestHost.patch. With the patch off it shows the failing
 * behaviour, and with it on the repaired one. The patches cover a command source's position,
 * species sync encoding, evolution display decoding, and version string parsing.
 */
package com.ixvirel

import com.cobblemon.mod.common.net.messages.client.data.SpeciesRegistrySyncPacket
import com.cobblemon.mod.common.net.messages.client.pokemon.update.evolution.AddEvolutionPacket
import com.cobblemon.mod.common.pokemon.Species
import io.netty.buffer.Unpooled
import ludichat.cobbreeding.utils.SemVerKt
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BugfixPatchesTest {
    companion object {
        @BeforeAll
        @JvmStatic
        fun start() = TestHost.start()
    }

    private fun buffer() = RegistryFriendlyByteBuf(Unpooled.buffer())

    @Test
    fun `a command source made from an entity answers the entity's live position`() {
        val pokemon = TestHost.pokemon(1.0, 2.0)
        // The source is made before the Pokemon moves, so its stored position is the old one at x
        // = 1.
        val source = pokemon.createCommandSourceStack()
        pokemon.setPos(5.0, 64.0, 6.0)
        TestHost.patch("fix_command_source_position", false)
        assertEquals(1.0, source.position.x)
        TestHost.patch("fix_command_source_position", true)
        assertEquals(5.0, source.position.x)
        assertEquals(6.0, source.position.z)
        // withPosition still sets a fixed position while the patch is on.
        assertEquals(9.0, source.withPosition(Vec3(9.0, 70.0, 9.0)).position.x)
    }

    @Test
    fun `a species that fails to encode leaves the buffer as it was before the entry`() {
        // A species with a null name makes encoding throw partway through an entry.
        val broken = Species("Missingno", 0).apply { setName(null) }
        val packet = SpeciesRegistrySyncPacket()
        val off = buffer()
        TestHost.patch("fix_species_encoding", false)
        assertThrows<NullPointerException> { packet.encodeEntry(off, broken) }
        // With the patch off the exception leaves part of the entry already written.
        assertTrue(off.writerIndex() > 0)

        TestHost.patch("fix_species_encoding", true)
        val on = buffer()
        packet.encodeEntry(on, TestHost.species)
        val end = on.writerIndex()
        packet.encodeEntry(on, broken)
        // With the patch on, the writer index goes back to the end of the previous, valid entry
        // and a rollback is logged.
        assertEquals(end, on.writerIndex())
        assertTrue(TestHost.log.contains("Species cobblemon:missingno failed to encode, buffer rolled back"))
    }

    @Test
    fun `an evolution display of an unknown species decodes to null with the buffer read through`() {
        // Layout read by decodeDisplay: a string, a species id, an aspect count of 2, then the two
        // aspect strings.
        fun display(species: String) = buffer().apply {
            writeUtf("evolution")
            writeResourceLocation(ResourceLocation.parse(species))
            writeVarInt(2)
            writeUtf("shiny")
            writeUtf("galarian")
        }
        val decoder = AddEvolutionPacket.Companion
        TestHost.patch("fix_evolution_packet", false)
        assertThrows<IllegalStateException> { decoder.`decodeDisplay$common`(display("cobblemon:nomon")) }

        TestHost.patch("fix_evolution_packet", true)
        val unknown = display("cobblemon:nomon")
        assertNull(decoder.`decodeDisplay$common`(unknown))
        // An unknown species still has its aspects read, so the buffer ends with nothing left
        // over.
        assertEquals(0, unknown.readableBytes())
        assertTrue(TestHost.log.contains("Species cobblemon:nomon not available during evolution packet decode"))
        val known = decoder.`decodeDisplay$common`(display("cobblemon:pikachu"))
        assertSame(TestHost.species, known.species)
        assertEquals(setOf("shiny", "galarian"), known.aspects)
    }

    @Test
    fun `multi-digit version numbers parse with the semver fix`() {
        TestHost.patch("fix_cobbreeding_semver", false)
        // "1.10.2" is rejected with the patch off and parses to 1, 10, 2 with it on.
        assertThrows<IllegalArgumentException> { SemVerKt.toSemVer("1.10.2") }
        TestHost.patch("fix_cobbreeding_semver", true)
        assertEquals(listOf(1, 10, 2), SemVerKt.toSemVer("1.10.2"))
    }
}
