/*
 * Checks four patches that hand work arriving on another thread over to the server thread: recall,
 * battle challenge, riding state and passenger position. Each test makes the same call twice from
 * a pool thread. With the patch off, the effect lands before the call returns. With the patch on,
 * nothing changes until the server ticks. The patches are switched with the set command through
 * TestHost.patch, which fails at once if the reply differs.
 */
package com.ixvirel

import com.cobblemon.mod.common.net.messages.server.BattleChallengePacket
import com.cobblemon.mod.common.net.messages.server.pokemon.update.ServerboundUpdateRidingStatePacket
import com.cobblemon.mod.common.net.messages.server.riding.ServerboundUpdatePassengerPositionPacket
import com.cobblemon.mod.common.net.serverhandling.ChallengeHandler
import com.cobblemon.mod.common.net.serverhandling.pokemon.update.ServerboundUpdateRidingStateHandler
import com.cobblemon.mod.common.net.serverhandling.riding.ServerboundUpdatePassengerPositionHandler
import com.cobblemon.mod.common.pokemon.activestate.SentOutState
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture

class ThreadPatchesTest {
    companion object {
        @BeforeAll
        @JvmStatic
        fun start() = TestHost.start()
    }

    private val server get() = TestHost.server
    /**
     * An instance field: JUnit makes a fresh test instance per method by default, so each test
     * adds another player named Ash to the shared level.
     */
    private val ash = TestHost.player(0.0, 0.0)

    /** Runs [call] on a thread other than the server's and waits for it. */
    private fun elsewhere(call: () -> Unit) = CompletableFuture.runAsync(call).get()

    @Test
    fun `a recall from another thread waits for the server thread`() {
        val early = SentOutState(TestHost.pokemon(0.0, 0.0))
        val late = SentOutState(TestHost.pokemon(0.0, 0.0))
        TestHost.patch("thread_safe_recall", false)
        // Patch off: the recall runs on the pool thread and removes the entity before get returns.
        elsewhere { early.recall() }
        TestHost.patch("thread_safe_recall", true)
        // Patch on: the recall is only queued, so the entity remains until the server thread runs
        // it.
        elsewhere { late.recall() }

        assertTrue(early.entity.isRemoved)
        assertFalse(late.entity.isRemoved)
        // One tick drains the queued recall.
        server.tickServer()
        assertTrue(late.entity.isRemoved)
    }

    @Test
    fun `a battle challenge from another thread waits for the server thread and runs once`() {
        val misty = TestHost.player(0.0, 0.0, "Misty")
        val packet = BattleChallengePacket(misty.id)
        TestHost.patch("thread_safe_battle_challenge", false)
        elsewhere { ChallengeHandler.INSTANCE.handle(packet, server, ash) }
        // Unpatched, the challenge reaches Misty at once.
        assertEquals(1, misty.messages.size)
        TestHost.patch("thread_safe_battle_challenge", true)
        elsewhere { ChallengeHandler.INSTANCE.handle(packet, server, ash) }

        // Still one message, because the patched call only queued its work.
        assertEquals(1, misty.messages.size)
        server.tickServer()
        server.tickServer()
        // Two ticks passed, yet there are only two messages in all, so the queued challenge ran
        // once and not again on the second tick.
        assertEquals(listOf("Ash has challenged you to a battle", "Ash has challenged you to a battle"), misty.messages.map { it.string })
    }

    @Test
    fun `a riding state from another thread waits for the server thread`() {
        val early = TestHost.pokemon(0.0, 0.0)
        val late = TestHost.pokemon(0.0, 0.0)
        TestHost.patch("thread_safe_riding_state", false)
        elsewhere { ServerboundUpdateRidingStateHandler.INSTANCE.handle(ServerboundUpdateRidingStatePacket(early.id, "flying"), server, ash) }
        TestHost.patch("thread_safe_riding_state", true)
        elsewhere { ServerboundUpdateRidingStateHandler.INSTANCE.handle(ServerboundUpdateRidingStatePacket(late.id, "flying"), server, ash) }

        // The unpatched packet set the state on the calling thread; the patched one leaves it null
        // until a tick.
        assertEquals("flying", early.ridingState)
        assertNull(late.ridingState)
        server.tickServer()
        assertEquals("flying", late.ridingState)
    }

    @Test
    fun `a passenger position from another thread waits for the server thread`() {
        val early = TestHost.pokemon(0.0, 0.0)
        val late = TestHost.pokemon(0.0, 0.0)
        val to = Vec3(3.0, 65.0, 4.0)
        TestHost.patch("thread_safe_passenger_position", false)
        elsewhere { ServerboundUpdatePassengerPositionHandler.INSTANCE.handle(ServerboundUpdatePassengerPositionPacket(early.id, to), server, ash) }
        TestHost.patch("thread_safe_passenger_position", true)
        elsewhere { ServerboundUpdatePassengerPositionHandler.INSTANCE.handle(ServerboundUpdatePassengerPositionPacket(late.id, to), server, ash) }

        assertEquals(3.0, early.position().x)
        // The late entity stays at its spawn x of 0 until the tick applies the packet's 3.0.
        assertEquals(0.0, late.position().x)
        server.tickServer()
        assertEquals(3.0, late.position().x)
    }
}
