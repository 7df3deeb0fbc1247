/*
 * Tests ConfigManager's loading of the TOML file at TestHost.configFile, which each test
 * overwrites. A missing file is written complete with comments. A partial file keeps its values,
 * gains defaults for the rest, and is written back with the added keys logged. A value that fails
 * validation keeps the previous config and leaves the file as written. Unreadable TOML or a wrong
 * type gives defaults and also leaves the file alone.
 */
package com.ixvirel

import com.ixvirel.config.ConfigManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.nio.file.Files

class ConfigManagerTest {
    companion object {
        @BeforeAll
        @JvmStatic
        fun start() = TestHost.start()
    }

    private val file = TestHost.configFile

    private fun write(text: String) = Files.writeString(file, text)

    @Test
    fun `a missing file is written complete and commented`() {
        Files.deleteIfExists(file)
        ConfigManager.load()

        val text = Files.readString(file)
        // Keys are matched by the part after the dot, at the start of a line. species_blacklist is
        // checked as well, on top of getConfigKeys.
        for (key in ConfigManager.getConfigKeys() + "batch_despawn.species_blacklist") {
            assertTrue(Regex("(?m)^\\s*${key.substringAfter('.')} = ").containsMatchIn(text), key)
        }
        assertTrue(text.contains("# Only activate throttling when TPS drops below this value"))
        assertTrue(text.contains("# Emergency mode - aggressive optimization when TPS is critically low"))
    }

    @Test
    fun `a partial file keeps its values, takes defaults for the rest and is written back`() {
        write("[tick_throttle]\ntps_threshold = 15\n[tps_monitor]\nsample_window = 40\n")
        ConfigManager.load()

        assertEquals(15.0, ConfigManager.config.tickThrottle.tpsThreshold)
        assertEquals(40, ConfigManager.config.tpsMonitor.sampleWindow)
        assertEquals(64, ConfigManager.config.tickThrottle.farPlayerRadius)
        // The count 51 is every option not in the written file, so adding or removing an option
        // changes this message.
        assertTrue(TestHost.log.contains("Config updated with 51 new option(s): tick_throttle.enabled, tick_throttle.near_player_radius"))
        val text = Files.readString(file)
        // The integer 15 is written back as 15.0, and absent keys such as far_player_radius appear
        // with their defaults.
        assertTrue(text.contains("tps_threshold = 15.0") && text.contains("far_player_radius = 64") && text.contains("sample_window = 40"), text)
    }

    @Test
    fun `an out of range value keeps the previous config and the file`() {
        write("[tick_throttle]\nnear_player_radius = 40\n")
        // A valid first load sets near_player_radius to 40, the value the failed reload must keep.
        ConfigManager.load()
        // far_player_radius equal to near_player_radius fails, because far must be strictly
        // greater.
        val bad = "[tick_throttle]\nnear_player_radius = 50\nfar_player_radius = 50\n"
        write(bad)
        ConfigManager.reload()

        assertEquals(40, ConfigManager.config.tickThrottle.nearPlayerRadius)
        assertEquals(bad, Files.readString(file))
        assertTrue(TestHost.log.contains("tick_throttle.far_player_radius must be greater than near_player_radius"))
        assertTrue(TestHost.log.contains("Config validation failed, keeping previous/default config"))
    }

    @Test
    fun `unreadable TOML or a wrong type gives defaults and leaves the file alone`() {
        // The first text breaks TOML syntax. The second gives a string where a number is expected.
        for (broken in listOf("[tick_throttle\nenabled = = true\n", "[tick_throttle]\ntps_threshold = \"fast\"\n")) {
            write("[tick_throttle]\ntps_threshold = 16.0\n")
            // A valid load of 16.0 first, so the later 18.0 shows a reset to the default rather
            // than a kept value.
            ConfigManager.load()
            write(broken)
            ConfigManager.load()

            assertEquals(18.0, ConfigManager.config.tickThrottle.tpsThreshold, broken)
            assertEquals(broken, Files.readString(file))
        }
        assertTrue(TestHost.log.contains("Failed to load config, using defaults"))
    }
}
