/*
 * Builds the /ixvirel command tree and registers it with Brigadier whenever NeoForge fires
 * RegisterCommandsEvent. Mutating subcommands hand their arguments to ConfigManager and report its
 * boolean or exception outcome. The status subcommand only reads live values from TpsMonitor,
 * ConfigManager and the feature managers. Each executor returns 1 on success and 0 on failure as
 * its Brigadier command result. register() must run before the server fires the event, because it
 * only adds a listener.
 */
package com.ixvirel.command

import com.ixvirel.config.ConfigManager
import com.ixvirel.core.TpsMonitor
import com.ixvirel.feature.aifreeze.AiFreezeManager
import com.ixvirel.feature.despawn.BatchDespawnManager
import com.ixvirel.feature.emergency.EmergencyManager
import com.ixvirel.feature.spawnrate.AdaptiveSpawnManager
import com.ixvirel.feature.tickthrottle.TickThrottleManager
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.suggestion.SuggestionProvider
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent

/**
 * Admin command system: /ixvirel <subcommand>
 * Requires permission level 2 (OP).
 *
 * Subcommands:
 * - reload: Hot-reload configuration without restart
 * - set <key> <value>: Modify a config value at runtime
 * - status: Print current TPS, optimization states, counters
 * - blacklist add/remove/list: Manage the despawn species blacklist
 */
object IxviRelCommand {

    /** Suggests config keys matching the typed prefix. */
    private val KEY_SUGGESTIONS = SuggestionProvider<CommandSourceStack> { context, builder ->
        ConfigManager.getConfigKeys().forEach { key ->
            if (key.startsWith(builder.remaining, ignoreCase = true)) {
                // Matching is a case-insensitive prefix test. An empty partial argument matches
                // and suggests every config key.
                builder.suggest(key)
            }
        }
        // The suggestions are gathered synchronously above, so the future returned here is already
        // complete.
        builder.buildFuture()
    }

    /**
     * The listener builds a fresh tree each time the event fires. The permission check on the root
     * literal therefore guards all four subcommands at once.
     */
    fun register() {
        NeoForge.EVENT_BUS.addListener<RegisterCommandsEvent> { event ->
            event.dispatcher.register(
                Commands.literal("ixvirel")
                    .requires { it.hasPermission(2) }
                    .then(reloadSubcommand())
                    .then(setSubcommand())
                    .then(statusSubcommand())
                    .then(blacklistSubcommand())
            )
        }
    }

    private fun reloadSubcommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("reload")
            .executes { context ->
                try {
                    // Any exception thrown during reload is caught below and sent to the caller.
                    // An exception without a message is shown with the text "null".
                    ConfigManager.reload()
                    // The true flag broadcasts the success message to other operators and logs it.
                    // Status output passes false, so only the caller sees it.
                    context.source.sendSuccess(
                        { Component.literal("[IxviRel] Config reloaded successfully.") },
                        true
                    )
                    // A return of 1 tells Brigadier the command succeeded. The 0 in the catch
                    // branch reports failure.
                    1
                } catch (e: Exception) {
                    context.source.sendFailure(
                        Component.literal("[IxviRel] Reload failed: ${e.message}")
                    )
                    0
                }
            }
    }

    private fun setSubcommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("set")
            .then(
                Commands.argument("key", StringArgumentType.word())
                    .suggests(KEY_SUGGESTIONS)
                    .then(
                        Commands.argument("value", StringArgumentType.greedyString())
                            .executes { context ->
                                val key = StringArgumentType.getString(context, "key")
                                // greedyString consumes the rest of the input, spaces included, so
                                // value must stay the last argument. The key, by contrast, is a
                                // single word token.
                                val value = StringArgumentType.getString(context, "value")
                                // A false result from setValue covers both an unknown key and an
                                // unparsable value. The failure message cannot tell the two apart.
                                if (ConfigManager.setValue(key, value)) {
                                    context.source.sendSuccess(
                                        { Component.literal("[IxviRel] Set $key = $value") },
                                        true
                                    )
                                    1
                                } else {
                                    context.source.sendFailure(
                                        Component.literal("[IxviRel] Invalid key or value: $key = $value")
                                    )
                                    0
                                }
                            }
                    )
            )
    }

    private fun statusSubcommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("status")
            .executes { context ->
                sendStatus(context)
                // Status always reports success, because sendStatus has no failure path of its
                // own.
                1
            }
    }

    private fun sendStatus(context: CommandContext<CommandSourceStack>) {
        val tps = TpsMonitor.currentTps
        val mspt = TpsMonitor.currentMspt
        val cfg = ConfigManager.config
        val frozen = AiFreezeManager.getFrozenCount()
        val spawnProb = AdaptiveSpawnManager.currentSpawnProbability()
        val lastDespawn = BatchDespawnManager.lastDespawnCount
        val blacklistSize = cfg.batchDespawn.speciesBlacklist.size

        val protections = mutableListOf<String>()
        if (cfg.batchDespawn.protectShiny) protections.add("shiny")
        if (cfg.batchDespawn.protectLegendary) protections.add("legendary")
        if (cfg.batchDespawn.protectMythical) protections.add("mythical")
        if (cfg.batchDespawn.protectUltraBeast) protections.add("ultra_beast")
        if (cfg.batchDespawn.protectPlayerNpc) protections.add("player_npc")

        val ageDespawn = BatchDespawnManager.lastAgeDespawnCount
        val maxAgeMins = if (cfg.batchDespawn.maxEntityAgeTicks > 0) {
            // The divisor 1200 converts ticks to minutes at 20 ticks per second. For example,
            // 36000 ticks prints "30.0min", and zero or a negative value prints "off".
            String.format("%.1fmin", cfg.batchDespawn.maxEntityAgeTicks / 1200.0)
        } else "off"

        val throttleChecked = TickThrottleManager.ticksChecked
        val throttleSkipped = TickThrottleManager.ticksSkipped
        // This guard prevents a division by zero before any tick has been checked. For example, 50
        // skipped of 200 checked prints "25.0%".
        val throttleRate = if (throttleChecked > 0) String.format("%.1f%%", throttleSkipped * 100.0 / throttleChecked) else "0%"

        val densityBlocked = AdaptiveSpawnManager.densityBlockedSpawns

        // The spawn probability is scaled by 100 and printed with no decimals. For example, 0.375
        // gives "38%". String.format follows the default locale, so the decimal separator may be a
        // comma.
        val lines = mutableListOf(
            "--- IxviRel Status ---",
            String.format("TPS: %.1f | MSPT: %.1fms", tps, mspt),
            String.format("Tick Throttle: %s (threshold: %.1f TPS)", statusLabel(cfg.tickThrottle.enabled), cfg.tickThrottle.tpsThreshold),
            "  Skipped: $throttleSkipped/$throttleChecked ticks ($throttleRate)",
            String.format("AI Freeze: %s (%d entities frozen, threshold: %.1f TPS)", statusLabel(cfg.aiFreeze.enabled), frozen, cfg.aiFreeze.tpsThreshold),
            "Adaptive Spawn: ${statusLabel(cfg.adaptiveSpawn.enabled)} (${String.format("%.0f", spawnProb * 100)}% spawn rate, blocked: ${AdaptiveSpawnManager.blockedSpawns}/${AdaptiveSpawnManager.totalSpawns})",
            "  Density blocked: $densityBlocked | Max local: ${cfg.adaptiveSpawn.maxLocalDensity} within ${cfg.adaptiveSpawn.densityCheckRadius} blocks",
            "  Spawn passes: ${statusLabel(cfg.adaptiveSpawn.throttleSpawnPasses)} (${AdaptiveSpawnManager.skippedSpawnPasses} skipped before running)",
            "Batch Despawn: ${statusLabel(cfg.batchDespawn.enabled)} (last cycle: $lastDespawn removed, $ageDespawn aged out)",
            "  Max age: $maxAgeMins",
            "  Protected: ${protections.joinToString(", ").ifEmpty { "none" }} | Blacklist: $blacklistSize species",
        )

        // Per-world Pokemon counts
        val worldCounts = BatchDespawnManager.worldCounts
        // When no per-world counts exist, the world line is left out entirely rather than printed
        // empty.
        if (worldCounts.isNotEmpty()) {
            // Worlds are listed from highest to lowest count. Each key is cut after its last ':'
            // and then after its last '/'. For example, "mymod:dim/caves" becomes "caves", and a
            // key with neither delimiter is kept whole.
            val worldInfo = worldCounts.entries
                .sortedByDescending { it.value }
                .joinToString(", ") { (key, count) ->
                    // Shorten key: "minecraft:overworld" → "overworld"
                    val shortName = key.substringAfterLast(':').substringAfterLast('/')
                    "$shortName: $count"
                }
            // The world line is appended after the blacklist line, so it always sits just before
            // the emergency line.
            lines.add("  Pokemon per world: $worldInfo")
        }

        // Emergency manager status
        val emergencySuffix = if (EmergencyManager.isEmergencyActive) {
            " >>> ACTIVE <<<"
        } else {
            // The threshold is shown only while no emergency is active. An active emergency
            // replaces it with the marker above.
            String.format(" (threshold: %.1f TPS)", cfg.emergency.tpsThreshold)
        }
        // The enabled label and the active marker come from separate sources. Either one can
        // appear regardless of the other.
        lines.add(String.format("Emergency: %s%s", statusLabel(cfg.emergency.enabled), emergencySuffix))

        // Each line goes out as its own chat message, not broadcast, in list order.
        lines.forEach { line ->
            context.source.sendSuccess(
                { Component.literal(line) },
                false
            )
        }
    }

    private fun blacklistSubcommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("blacklist")
            .then(
                Commands.literal("add")
                    .then(
                        Commands.argument("species", StringArgumentType.word())
                            .executes { context ->
                                val species = StringArgumentType.getString(context, "species")
                                // A false result is always reported as a duplicate entry. The
                                // species argument is a single word, so names with spaces cannot
                                // be given.
                                if (ConfigManager.addToBlacklist(species)) {
                                    context.source.sendSuccess(
                                        { Component.literal("[IxviRel] Added '$species' to despawn blacklist.") },
                                        true
                                    )
                                    1
                                } else {
                                    context.source.sendFailure(
                                        Component.literal("[IxviRel] '$species' is already in the blacklist.")
                                    )
                                    0
                                }
                            }
                    )
            )
            .then(
                Commands.literal("remove")
                    .then(
                        Commands.argument("species", StringArgumentType.word())
                            .executes { context ->
                                val species = StringArgumentType.getString(context, "species")
                                // A false result is always reported as the species being absent
                                // from the blacklist.
                                if (ConfigManager.removeFromBlacklist(species)) {
                                    context.source.sendSuccess(
                                        { Component.literal("[IxviRel] Removed '$species' from despawn blacklist.") },
                                        true
                                    )
                                    1
                                } else {
                                    context.source.sendFailure(
                                        Component.literal("[IxviRel] '$species' is not in the blacklist.")
                                    )
                                    0
                                }
                            }
                    )
            )
            .then(
                Commands.literal("list")
                    .executes { context ->
                        val blacklist = ConfigManager.config.batchDespawn.speciesBlacklist
                        // The list is read live from the current config, so it reflects earlier
                        // add, remove or reload commands.
                        if (blacklist.isEmpty()) {
                            context.source.sendSuccess(
                                { Component.literal("[IxviRel] Despawn blacklist is empty.") },
                                false
                            )
                        } else {
                            context.source.sendSuccess(
                                { Component.literal("[IxviRel] Despawn blacklist (${blacklist.size}): ${blacklist.joinToString(", ")}") },
                                false
                            )
                        }
                        // Listing always succeeds, even when the blacklist is empty.
                        1
                    }
            )
    }

    /**
     * This label is shared by every feature line in the status output.
     */
    private fun statusLabel(enabled: Boolean): String = if (enabled) "ENABLED" else "DISABLED"
}
