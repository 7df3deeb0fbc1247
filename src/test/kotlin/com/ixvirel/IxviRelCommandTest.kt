/*
 * Drives the ixvirel command through TestHost and checks its reply lines, the config text on disk
 * and the live TpsMonitor readings. All tests in the class share one host, started once, so a key
 * that one test sets stays set for the tests after it. For that reason each test sets the values
 * it depends on, such as sample_window, itself. A test issues commands, ticks the server at a
 * chosen rate, and then compares exact replies, file contents or regex patterns.
 */
package com.ixvirel

import com.ixvirel.config.ConfigManager
import com.ixvirel.core.TpsMonitor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.nio.file.Files

class IxviRelCommandTest {
    companion object {
        /**
         * The file disables only the emergency section, which status later reports as DISABLED.
         */
        @BeforeAll
        @JvmStatic
        fun start() = TestHost.start(config = "[emergency]\nenabled = false\n")
    }

    /**
     * Permission 4 is the top operator level; the set test passes 0 to act as a plain player.
     */
    private fun command(line: String, permission: Int = 4) = TestHost.command(line, permission)

    private fun file() = Files.readString(TestHost.configFile)

    @Test
    fun `reload re-reads the edited file, resizing the monitor`() {
        // Growing the window to 100 first makes the later change to 10 a real shrink.
        command("ixvirel set tps_monitor.sample_window 100")
        // Thirty free-running ticks fill the large window with fast samples.
        TestHost.tick(30)
        // Edits the file behind the mod's back. In "$117.0" the regex engine reads $1 as the
        // captured header-to-key text, since there is no group 11, and 17.0 follows it as plain
        // text. (?s) lets .*? cross newlines to the first tps_threshold after [tick_throttle].
        Files.writeString(TestHost.configFile, file()
            .replace(Regex("sample_window = \\d+"), "sample_window = 10")
            .replace(Regex("(?s)(\\[tick_throttle].*?tps_threshold = )[\\d.]+"), "$117.0"))

        assertEquals(listOf("[IxviRel] Config reloaded successfully."), command("ixvirel reload"))
        // Thirty fast samples would still weigh in a window of 100; only the new ten count.
        TestHost.tick(12, msPerTick = 100)
        // Twelve ticks at 100 ms, two more than the window holds, push out every earlier sample.
        assertEquals(10.0, TpsMonitor.currentTps, 0.6)
        // A threshold of 17.0 can only have come from the edited file, so reload read both
        // changes.
        assertTrue(command("ixvirel status").contains("Tick Throttle: ENABLED (threshold: 17.0 TPS)"))
    }

    @Test
    fun `set changes one key, refuses bad keys and values, and completes keys`() {
        // A good set reaches both the file and the live config, as the next two checks show.
        assertEquals(listOf("[IxviRel] Set tick_throttle.tps_threshold = 19.5"), command("ixvirel set tick_throttle.tps_threshold 19.5"))
        assertTrue(file().contains("tps_threshold = 19.5"))
        assertTrue(command("ixvirel status").contains("Tick Throttle: ENABLED (threshold: 19.5 TPS)"))

        // Both are captured so the refused sets below can be shown to leave the config object and
        // the file untouched.
        val config = ConfigManager.config
        val text = file()
        // The four refusals are an unknown key, a non-number, yes for a boolean, and 25, a number
        // the threshold does not accept.
        for (bad in listOf("no_such.key 1", "tick_throttle.tps_threshold abc", "tick_throttle.enabled yes", "tick_throttle.tps_threshold 25")) {
            // The reply echoes the input with its space replaced by " = ", e.g. "no_such.key = 1".
            assertEquals(listOf("[IxviRel] Invalid key or value: ${bad.replace(" ", " = ")}"), command("ixvirel set $bad"))
        }
        // A plain player (permission 0) doesn't reach the command at all.
        assertFalse(command("ixvirel set tick_throttle.enabled false", permission = 0).single().startsWith("[IxviRel]"))
        // assertSame rather than equals: a refused set must leave the very same config instance in
        // place.
        assertSame(config, ConfigManager.config)
        assertEquals(text, file())

        // Completion after "tick_" offers exactly the tick_throttle keys, in the order
        // getConfigKeys gives them, and there are six of them.
        assertEquals(ConfigManager.getConfigKeys().filter { it.startsWith("tick_throttle.") }, TestHost.complete("ixvirel set tick_"))
        assertEquals(6, TestHost.complete("ixvirel set tick_").size)
    }

    @Test
    fun `status shows every live figure, and the per-world count once a sweep has run`() {
        val player = TestHost.player(0.0, 0.0)
        repeat(3) { TestHost.pokemon(100.0 + it, 0.0) }
        // Before any despawn sweep has run there are twelve lines; the per-world line that a sweep
        // adds makes thirteen.
        assertEquals(12, command("ixvirel status").size)

        command("ixvirel set tps_monitor.sample_window 10")
        // One sweep every 20 ticks means the 32 ticks below run at least one.
        command("ixvirel set batch_despawn.check_interval_ticks 20")
        // 80 ms a tick is 1000 / 80 = 12.5 TPS, the figure checked below, and it lies below the
        // 18.0 freeze threshold.
        TestHost.tick(32, msPerTick = 80)
        val status = command("ixvirel status")

        // One pattern per status line, in order. Fixed figures such as the 18.0 freeze threshold
        // and the 30.0 min age are never set by any test in this class.
        val expected = listOf(
            "--- IxviRel Status ---",
            "TPS: ([\\d.]+) \\| MSPT: ([\\d.]+)ms",
            "Tick Throttle: ENABLED \\(threshold: [\\d.]+ TPS\\)",
            "  Skipped: [1-9]\\d*/[1-9]\\d* ticks \\([\\d.]+%\\)",
            "AI Freeze: ENABLED \\(\\d+ entities frozen, threshold: 18\\.0 TPS\\)",
            "Adaptive Spawn: ENABLED \\(0% spawn rate, blocked: 0/0\\)",
            "  Density blocked: 0 \\| Max local: 15 within 48 blocks",
            "  Spawn passes: ENABLED \\(0 skipped before running\\)",
            "Batch Despawn: ENABLED \\(last cycle: 0 removed, 0 aged out\\)",
            "  Max age: 30\\.0min",
            "  Protected: shiny, legendary, mythical, ultra_beast, player_npc \\| Blacklist: 0 species",
            "  Pokemon per world: overworld: 3",
            "Emergency: DISABLED \\(threshold: 12\\.0 TPS\\)",
        )
        // On a count mismatch, the failure message prints the whole status.
        assertEquals(expected.size, status.size, status.toString())
        expected.zip(status).forEach { (pattern, line) -> assertTrue(Regex(pattern).matches(line), line) }
        // The TPS pattern's two groups pull out the numbers.
        val (tps, mspt) = Regex(expected[1]).matchEntire(status[1])!!.destructured
        assertEquals(12.5, tps.toDouble(), 0.6)
        assertEquals(80.0, mspt.toDouble(), 5.0)
        // The level is shared with the later tests, so the player is removed again.
        player.discard()
    }

    @Test
    fun `blacklist add, remove and list`() {
        assertEquals(listOf("[IxviRel] Despawn blacklist is empty."), command("ixvirel blacklist list"))
        // The name is stored lowercased: "Pikachu" is written to the file as "pikachu", and adding
        // "pikachu" afterwards counts as a duplicate.
        assertEquals(listOf("[IxviRel] Added 'Pikachu' to despawn blacklist."), command("ixvirel blacklist add Pikachu"))
        assertTrue(file().contains("species_blacklist = [\"pikachu\"]"))
        assertEquals(listOf("[IxviRel] 'pikachu' is already in the blacklist."), command("ixvirel blacklist add pikachu"))
        assertEquals(listOf("[IxviRel] Despawn blacklist (1): pikachu"), command("ixvirel blacklist list"))
        // Removal ignores case, but the reply echoes the name as typed; a second removal reports
        // the name absent.
        assertEquals(listOf("[IxviRel] Removed 'Pikachu' from despawn blacklist."), command("ixvirel blacklist remove Pikachu"))
        assertEquals(listOf("[IxviRel] 'Pikachu' is not in the blacklist."), command("ixvirel blacklist remove Pikachu"))
        // After the last removal the file keeps the key with an empty list.
        assertTrue(file().contains("species_blacklist = []"))
    }

    @Test
    fun `the monitor reads about 10 TPS at 100 ms a tick and 20 free running`() {
        command("ixvirel set tps_monitor.sample_window 10")
        // Twelve ticks overfill the window of ten, so only samples taken at 100 ms remain.
        TestHost.tick(12, msPerTick = 100)
        assertEquals(10.0, TpsMonitor.currentTps, 0.6)
        assertEquals(100.0, TpsMonitor.currentMspt, 5.0)
        TestHost.tick(12)
        // No tolerance here: free-running ticks must read exactly 20.0.
        assertEquals(20.0, TpsMonitor.currentTps)
    }
}
