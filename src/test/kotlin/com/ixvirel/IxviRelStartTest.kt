/*
 * Starts the host with only tps_threshold = 16.5 in the file. It checks the two start-up log
 * lines, that all five features can be looked up by name, and that the command answers with a
 * status showing the file's threshold.
 */
package com.ixvirel

import com.ixvirel.core.FeatureManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IxviRelStartTest {
    @Test
    fun `the host constructing the mod loads the file and registers features and the command`() {
        TestHost.start(config = "[tick_throttle]\ntps_threshold = 16.5\n")

        assertTrue(TestHost.log.contains("[IxviRel] Initializing..."))
        assertTrue(TestHost.log.contains("[IxviRel] Loaded successfully. TPS threshold: 16.5"))
        for (name in listOf("emergency", "tick_throttle", "ai_freeze", "adaptive_spawn", "batch_despawn")) {
            assertNotNull(FeatureManager.getFeatureByName(name), name)
        }
        // Any reply proves the command was registered during start.
        val status = TestHost.command("ixvirel status")
        assertEquals("--- IxviRel Status ---", status.first())
        assertTrue(status.contains("Tick Throttle: ENABLED (threshold: 16.5 TPS)"), status.toString())
    }
}
