/*
 * Keeps the mod's active settings as one IxviRelConfig snapshot and moves it between memory and
 * ixvirel.toml in the loader's config directory. load reads the file through night-config and
 * fills absent keys from a fresh IxviRelConfig. It then checks the merged result with
 * ConfigValidator and, on success, writes the file back so that missing keys and comments appear.
 * setValue and the two blacklist methods build a modified copy, swap it in, persist it with save
 * and then call FeatureManager.onReload; reload runs the same notification after re-reading the
 * file. Each option key is spelled in getConfigKeys, parseFromToml, writeToToml and applyKeyValue,
 * so a new option needs all four.
 */
package com.ixvirel.config

import com.ixvirel.IxviRel
import com.ixvirel.core.FeatureManager
import com.electronwill.nightconfig.core.CommentedConfig
import com.electronwill.nightconfig.core.file.CommentedFileConfig
import java.nio.file.Path
import net.neoforged.fml.loading.FMLPaths

/**
 * Singleton, so one config snapshot and one file path serve the whole process, and every public
 * method reads and replaces the same config property.
 */
object ConfigManager {
    /**
     * Resolved once when the object is initialised, so load and save always work on the same file.
     */
    private val CONFIG_PATH: Path = FMLPaths.CONFIGDIR.get().resolve("ixvirel.toml")

    /**
     * Volatile so that a snapshot assigned on one thread is seen by readers on other threads. The
     * methods here never edit it in place; they build a new object with copy and replace the
     * reference. It starts as the defaults, which is what readers get before load has run.
     */
    @Volatile
    var config: IxviRelConfig = IxviRelConfig()
        /**
         * Only this object can assign it, so every change passes through load, setValue,
         * addToBlacklist or removeFromBlacklist.
         */
        private set

    /**
     * Reads the file into config, with four outcomes. A missing file gets the defaults installed
     * and written out. A file that parses and validates replaces config and is rewritten. A file
     * that parses but fails validation leaves config as it was and the file untouched. A file that
     * throws while loading or parsing resets config to defaults and is not rewritten.
     */
    fun load() {
        val file = CONFIG_PATH.toFile()
        // First start: there is nothing to parse, so the defaults are both installed and saved,
        // leaving a fully commented file for the user to edit.
        if (!file.exists()) {
            // Reset explicitly so that a reload after the file was deleted also returns to
            // defaults rather than keeping earlier values.
            config = IxviRelConfig()
            save()
            IxviRel.LOGGER.info("Created default config at $CONFIG_PATH")
            // Parsing is skipped; the file just written is only read on the next load.
            return
        }

        // Set only on the success path and read after the finally block, so the rewrite happens
        // only when the file was valid.
        var migrate = false
        // Only read from here, then closed in finally before save builds its own instance for
        // writing.
        val toml = CommentedFileConfig.builder(file)
            .preserveInsertionOrder()
            .build()
        try {
            // A syntax error in the TOML text throws here and lands in the catch below, which
            // falls back to defaults.
            toml.load()
            // A value of the wrong type, such as tps_threshold = "fast", makes a cast inside
            // parseFromToml throw ClassCastException, so one bad entry discards the whole file in
            // favour of defaults.
            val parsed = parseFromToml(toml)
            // Validation sees the fully merged object, so keys absent from the file are checked at
            // their default values too.
            if (ConfigValidator.validate(parsed)) {
                config = parsed
                IxviRel.LOGGER.info("Loaded config from $CONFIG_PATH")
                // The file is rewritten after closing the reader so new keys and comments get added.
                val missing = getConfigKeys().filter { !toml.contains(it) }
                // missing is computed against the file as read, so it names exactly the keys that
                // the save below adds. species_blacklist is not in getConfigKeys, so it never
                // appears in this message even when absent.
                if (missing.isNotEmpty()) {
                    IxviRel.LOGGER.info("Config updated with ${missing.size} new option(s): ${missing.joinToString(", ")}")
                }
                // Set on every successful load, not only when keys are missing. The file is
                // therefore rewritten each time, which also puts formatting, comments and
                // blacklist case into the form writeToToml produces.
                migrate = true
            } else {
                // config is not touched here. On the first load it is still the initial defaults;
                // on a later reload it keeps whatever was active before.
                IxviRel.LOGGER.warn("Config validation failed, keeping previous/default config")
            }
        } catch (e: Exception) {
            // Any exception, from file access, TOML syntax or a failed cast, ends up here.
            IxviRel.LOGGER.error("Failed to load config, using defaults", e)
            // migrate stays false, so the broken file is not overwritten and can still be
            // corrected by hand.
            config = IxviRelConfig()
        } finally {
            // Runs on every path, the failing ones included, so the reader is closed before save
            // opens the file again.
            toml.close()
        }
        // Placed after finally so the write happens only once the reader is closed.
        if (migrate) save()
    }

    /**
     * Writes the current config over the file. load is never called on this instance, so its
     * in-memory TOML starts empty and the file ends up holding exactly what writeToToml sets.
     * Failures are logged and not rethrown, so callers cannot tell from this method whether the
     * write succeeded.
     */
    fun save() {
        // sync() gives a synchronized config instance, and preserveInsertionOrder makes the file
        // list sections and keys in the order writeToToml sets them.
        val toml = CommentedFileConfig.builder(CONFIG_PATH.toFile())
            .preserveInsertionOrder()
            .sync()
            .build()
        try {
            // The config property is read once and passed in, so the whole file is written from
            // one snapshot even if another thread swaps config during the write.
            writeToToml(toml, config)
            toml.save()
        } catch (e: Exception) {
            IxviRel.LOGGER.error("Failed to save config", e)
        } finally {
            // Closed on both the success and the failure path.
            toml.close()
        }
    }

    /**
     * Re-reads the file, then notifies features. onReload runs even when load kept the previous
     * config or fell back to defaults, so features are told to pick up whatever config holds
     * afterwards.
     */
    fun reload() {
        load()
        FeatureManager.onReload()
    }

    // --- Runtime mutation ---

    fun setValue(key: String, value: String): Boolean {
        // Null covers both an unknown key and a value that cannot be parsed. For example,
        // setValue("emergency.skip_interval", "abc") fails in toInt, is logged inside
        // applyKeyValue and returns false here.
        val newConfig = applyKeyValue(config, key, value) ?: return false
        // The candidate is validated as a whole before it replaces config, so a rejected value
        // leaves both the active settings and the file unchanged.
        if (!ConfigValidator.validate(newConfig)) return false
        // Swap first, then save, then notify: save writes the new snapshot, and onReload runs only
        // once config already holds it.
        config = newConfig
        save()
        FeatureManager.onReload()
        // true means config was replaced, a write was attempted and features were notified.
        return true
    }

    /**
     * Species names are stored lowercase, so "Pikachu" and "pikachu" are the same entry. Returns
     * false without saving when the name is already present. Unlike setValue, the new config is
     * not passed through ConfigValidator.
     */
    fun addToBlacklist(species: String): Boolean {
        val name = species.lowercase()
        val current = config.batchDespawn.speciesBlacklist
        if (name in current) return false
        // List plus builds a new list, for example ["eevee"] plus "pikachu" gives ["eevee",
        // "pikachu"]. Both nested levels are copied, so the change lands in one assignment of
        // config.
        config = config.copy(batchDespawn = config.batchDespawn.copy(speciesBlacklist = current + name))
        save()
        FeatureManager.onReload()
        return true
    }

    /**
     * Mirror of addToBlacklist: lowercases the name, returns false when it is absent, and
     * otherwise saves and notifies without validation.
     */
    fun removeFromBlacklist(species: String): Boolean {
        val name = species.lowercase()
        val current = config.batchDespawn.speciesBlacklist
        if (name !in current) return false
        // List minus returns a new list without the first equal entry, for example ["eevee",
        // "pikachu"] minus "pikachu" gives ["eevee"].
        config = config.copy(batchDespawn = config.batchDespawn.copy(speciesBlacklist = current - name))
        save()
        FeatureManager.onReload()
        return true
    }

    /**
     * Lists every dotted key that setValue accepts, in the order writeToToml writes them. load
     * uses it to report keys absent from the file. batch_despawn.species_blacklist is left out
     * because it is edited through the blacklist methods and not through setValue.
     */
    fun getConfigKeys(): List<String> = listOf(
        "tick_throttle.enabled", "tick_throttle.tps_threshold", "tick_throttle.near_player_radius",
        "tick_throttle.far_player_radius", "tick_throttle.mid_skip_interval", "tick_throttle.far_skip_interval",
        "ai_freeze.enabled", "ai_freeze.tps_threshold", "ai_freeze.freeze_radius", "ai_freeze.cleanup_interval_ticks",
        "adaptive_spawn.enabled", "adaptive_spawn.throttle_spawn_passes",
        "adaptive_spawn.healthy_tps", "adaptive_spawn.critical_tps", "adaptive_spawn.max_local_density",
        "adaptive_spawn.density_check_radius", "adaptive_spawn.near_player_spawn_protect_radius",
        "batch_despawn.enabled", "batch_despawn.tps_threshold", "batch_despawn.check_interval_ticks",
        "batch_despawn.max_pokemon_per_world", "batch_despawn.target_pokemon_per_world",
        "batch_despawn.max_despawn_per_cycle", "batch_despawn.min_despawn_radius",
        "batch_despawn.max_entity_age_ticks", "batch_despawn.spawn_grace_period_ticks",
        "batch_despawn.protect_shiny", "batch_despawn.protect_legendary",
        "batch_despawn.protect_mythical", "batch_despawn.protect_ultra_beast", "batch_despawn.protect_player_npc",
        "emergency.enabled", "emergency.tps_threshold", "emergency.skip_interval",
        "emergency.freeze_radius", "emergency.block_all_spawns", "emergency.force_despawn_sweep",
        "tps_monitor.sample_window",
        "patches.thread_safe_recall", "patches.thread_safe_battle_challenge",
        "patches.thread_safe_riding_state",
        "patches.thread_safe_passenger_position",
        "patches.fix_command_source_position",
        "patches.fix_species_encoding", "patches.fix_evolution_packet", "patches.fix_cobbreeding_semver",
        "patches.cache_showdown_id", "patches.cache_battle_registry", "patches.cache_battle_getters",
        "patches.cache_berry_lookup", "patches.cache_pasture_tethering", "patches.cache_pc_iterators",
        "compat.auto_disable_with_servercore"
    )

    // --- TOML parsing ---

    private fun parseFromToml(toml: CommentedConfig): IxviRelConfig {
        // Each getOrElse falls back to the matching field of this default instance, so a key
        // missing from the file keeps its default instead of failing.
        val d = IxviRelConfig() // defaults for fallback values

        return IxviRelConfig(
            tickThrottle = TickThrottleConfig(
                enabled = toml.getOrElse("tick_throttle.enabled", d.tickThrottle.enabled),
                tpsThreshold = (toml.getOrElse("tick_throttle.tps_threshold", d.tickThrottle.tpsThreshold) as Number).toDouble(),
                nearPlayerRadius = (toml.getOrElse("tick_throttle.near_player_radius", d.tickThrottle.nearPlayerRadius) as Number).toInt(),
                farPlayerRadius = (toml.getOrElse("tick_throttle.far_player_radius", d.tickThrottle.farPlayerRadius) as Number).toInt(),
                midSkipInterval = (toml.getOrElse("tick_throttle.mid_skip_interval", d.tickThrottle.midSkipInterval) as Number).toInt(),
                farSkipInterval = (toml.getOrElse("tick_throttle.far_skip_interval", d.tickThrottle.farSkipInterval) as Number).toInt(),
            ),
            aiFreeze = AiFreezeConfig(
                enabled = toml.getOrElse("ai_freeze.enabled", d.aiFreeze.enabled),
                tpsThreshold = (toml.getOrElse("ai_freeze.tps_threshold", d.aiFreeze.tpsThreshold) as Number).toDouble(),
                freezeRadius = (toml.getOrElse("ai_freeze.freeze_radius", d.aiFreeze.freezeRadius) as Number).toInt(),
                cleanupIntervalTicks = (toml.getOrElse("ai_freeze.cleanup_interval_ticks", d.aiFreeze.cleanupIntervalTicks) as Number).toInt(),
            ),
            adaptiveSpawn = AdaptiveSpawnConfig(
                enabled = toml.getOrElse("adaptive_spawn.enabled", d.adaptiveSpawn.enabled),
                throttleSpawnPasses = toml.getOrElse("adaptive_spawn.throttle_spawn_passes", d.adaptiveSpawn.throttleSpawnPasses),
                healthyTps = (toml.getOrElse("adaptive_spawn.healthy_tps", d.adaptiveSpawn.healthyTps) as Number).toDouble(),
                criticalTps = (toml.getOrElse("adaptive_spawn.critical_tps", d.adaptiveSpawn.criticalTps) as Number).toDouble(),
                maxLocalDensity = (toml.getOrElse("adaptive_spawn.max_local_density", d.adaptiveSpawn.maxLocalDensity) as Number).toInt(),
                densityCheckRadius = (toml.getOrElse("adaptive_spawn.density_check_radius", d.adaptiveSpawn.densityCheckRadius) as Number).toInt(),
                nearPlayerSpawnProtectRadius = (toml.getOrElse("adaptive_spawn.near_player_spawn_protect_radius", d.adaptiveSpawn.nearPlayerSpawnProtectRadius) as Number).toInt(),
            ),
            batchDespawn = BatchDespawnConfig(
                enabled = toml.getOrElse("batch_despawn.enabled", d.batchDespawn.enabled),
                tpsThreshold = (toml.getOrElse("batch_despawn.tps_threshold", d.batchDespawn.tpsThreshold) as Number).toDouble(),
                checkIntervalTicks = (toml.getOrElse("batch_despawn.check_interval_ticks", d.batchDespawn.checkIntervalTicks) as Number).toInt(),
                maxPokemonPerWorld = (toml.getOrElse("batch_despawn.max_pokemon_per_world", d.batchDespawn.maxPokemonPerWorld) as Number).toInt(),
                targetPokemonPerWorld = (toml.getOrElse("batch_despawn.target_pokemon_per_world", d.batchDespawn.targetPokemonPerWorld) as Number).toInt(),
                maxDespawnPerCycle = (toml.getOrElse("batch_despawn.max_despawn_per_cycle", d.batchDespawn.maxDespawnPerCycle) as Number).toInt(),
                minDespawnRadius = (toml.getOrElse("batch_despawn.min_despawn_radius", d.batchDespawn.minDespawnRadius) as Number).toInt(),
                maxEntityAgeTicks = (toml.getOrElse("batch_despawn.max_entity_age_ticks", d.batchDespawn.maxEntityAgeTicks) as Number).toInt(),
                spawnGracePeriodTicks = (toml.getOrElse("batch_despawn.spawn_grace_period_ticks", d.batchDespawn.spawnGracePeriodTicks) as Number).toInt(),
                protectShiny = toml.getOrElse("batch_despawn.protect_shiny", d.batchDespawn.protectShiny),
                protectLegendary = toml.getOrElse("batch_despawn.protect_legendary", d.batchDespawn.protectLegendary),
                protectMythical = toml.getOrElse("batch_despawn.protect_mythical", d.batchDespawn.protectMythical),
                protectUltraBeast = toml.getOrElse("batch_despawn.protect_ultra_beast", d.batchDespawn.protectUltraBeast),
                protectPlayerNpc = toml.getOrElse("batch_despawn.protect_player_npc", d.batchDespawn.protectPlayerNpc),
                speciesBlacklist = toml.getOrElse("batch_despawn.species_blacklist", d.batchDespawn.speciesBlacklist)
                    .map { it.lowercase() }
            ),
            emergency = EmergencyConfig(
                enabled = toml.getOrElse("emergency.enabled", d.emergency.enabled),
                tpsThreshold = (toml.getOrElse("emergency.tps_threshold", d.emergency.tpsThreshold) as Number).toDouble(),
                skipInterval = (toml.getOrElse("emergency.skip_interval", d.emergency.skipInterval) as Number).toInt(),
                freezeRadius = (toml.getOrElse("emergency.freeze_radius", d.emergency.freezeRadius) as Number).toInt(),
                blockAllSpawns = toml.getOrElse("emergency.block_all_spawns", d.emergency.blockAllSpawns),
                forceDespawnSweep = toml.getOrElse("emergency.force_despawn_sweep", d.emergency.forceDespawnSweep),
            ),
            tpsMonitor = TpsMonitorConfig(
                sampleWindow = (toml.getOrElse("tps_monitor.sample_window", d.tpsMonitor.sampleWindow) as Number).toInt(),
            ),
            patches = PatchesConfig(
                threadSafeRecall = toml.getOrElse("patches.thread_safe_recall", d.patches.threadSafeRecall),
                threadSafeBattleChallenge = toml.getOrElse("patches.thread_safe_battle_challenge", d.patches.threadSafeBattleChallenge),
                threadSafeRidingState = toml.getOrElse("patches.thread_safe_riding_state", d.patches.threadSafeRidingState),
                threadSafePassengerPosition = toml.getOrElse("patches.thread_safe_passenger_position", d.patches.threadSafePassengerPosition),
                fixCommandSourcePosition = toml.getOrElse("patches.fix_command_source_position", d.patches.fixCommandSourcePosition),
                fixSpeciesEncoding = toml.getOrElse("patches.fix_species_encoding", d.patches.fixSpeciesEncoding),
                fixEvolutionPacket = toml.getOrElse("patches.fix_evolution_packet", d.patches.fixEvolutionPacket),
                fixCobbreedingSemVer = toml.getOrElse("patches.fix_cobbreeding_semver", d.patches.fixCobbreedingSemVer),
                cacheShowdownId = toml.getOrElse("patches.cache_showdown_id", d.patches.cacheShowdownId),
                cacheBattleRegistry = toml.getOrElse("patches.cache_battle_registry", d.patches.cacheBattleRegistry),
                cacheBattleGetters = toml.getOrElse("patches.cache_battle_getters", d.patches.cacheBattleGetters),
                cacheBerryLookup = toml.getOrElse("patches.cache_berry_lookup", d.patches.cacheBerryLookup),
                cachePastureTethering = toml.getOrElse("patches.cache_pasture_tethering", d.patches.cachePastureTethering),
                cachePcIterators = toml.getOrElse("patches.cache_pc_iterators", d.patches.cachePcIterators),
            ),
            compat = CompatConfig(
                autoDisableWithServerCore = toml.getOrElse("compat.auto_disable_with_servercore", d.compat.autoDisableWithServerCore),
            ),
        )
    }

    /**
     * Writes the config as a commented TOML document. Each table gets a header comment.
     */
    private fun writeToToml(toml: CommentedFileConfig, config: IxviRelConfig) {
        // Every comment text starts with a space so the written line has a gap after the hash
        // sign. Values are set through dotted paths, which night-config splits into table and key.
        // Each table's comment is set just before that table's first key.
        toml.setComment("tick_throttle", " Dynamic tick throttling for distant Pokemon")
        // set<Any> keeps the runtime type of each value, so Booleans, Ints and Doubles are written
        // as the matching TOML types that parseFromToml reads back.
        toml.set<Any>("tick_throttle.enabled", config.tickThrottle.enabled)
        toml.setComment("tick_throttle.enabled", " Enable dynamic tick throttling")
        toml.set<Any>("tick_throttle.tps_threshold", config.tickThrottle.tpsThreshold)
        toml.setComment("tick_throttle.tps_threshold", " Only activate throttling when TPS drops below this value")
        toml.set<Any>("tick_throttle.near_player_radius", config.tickThrottle.nearPlayerRadius)
        toml.setComment("tick_throttle.near_player_radius", " Pokemon within this radius (blocks) always get full ticks")
        toml.set<Any>("tick_throttle.far_player_radius", config.tickThrottle.farPlayerRadius)
        toml.setComment("tick_throttle.far_player_radius", " Pokemon beyond this radius get maximum throttling")
        toml.set<Any>("tick_throttle.mid_skip_interval", config.tickThrottle.midSkipInterval)
        toml.setComment("tick_throttle.mid_skip_interval", " Tick every Nth tick for mid-distance Pokemon")
        toml.set<Any>("tick_throttle.far_skip_interval", config.tickThrottle.farSkipInterval)
        toml.setComment("tick_throttle.far_skip_interval", " Tick every Nth tick for far-distance Pokemon")

        toml.setComment("ai_freeze", " AI suspension for distant Pokemon")
        toml.set<Any>("ai_freeze.enabled", config.aiFreeze.enabled)
        toml.setComment("ai_freeze.enabled", " Enable AI freeze for distant Pokemon")
        toml.set<Any>("ai_freeze.tps_threshold", config.aiFreeze.tpsThreshold)
        toml.setComment("ai_freeze.tps_threshold", " Only freeze AI when TPS drops below this value")
        toml.set<Any>("ai_freeze.freeze_radius", config.aiFreeze.freezeRadius)
        toml.setComment("ai_freeze.freeze_radius", " Pokemon beyond this radius (blocks) have AI frozen")
        toml.set<Any>("ai_freeze.cleanup_interval_ticks", config.aiFreeze.cleanupIntervalTicks)
        // The tick-to-seconds notes here and below, such as 200 = 10 seconds, 36000 = 30 minutes
        // and 600 = 30 seconds, all assume 20 ticks per second.
        toml.setComment("ai_freeze.cleanup_interval_ticks", " Ticks between stale frozen entity cleanup (200 = 10 seconds)")

        toml.setComment("adaptive_spawn", " TPS-based spawn rate adjustment")
        toml.set<Any>("adaptive_spawn.enabled", config.adaptiveSpawn.enabled)
        toml.setComment("adaptive_spawn.enabled", " Enable TPS-based spawn rate adjustment")
        toml.set<Any>("adaptive_spawn.throttle_spawn_passes", config.adaptiveSpawn.throttleSpawnPasses)
        toml.setComment("adaptive_spawn.throttle_spawn_passes", " Throttle Cobblemon's per-player spawn passes before they run, instead of cancelling the finished spawn. Skips the spawning-zone block scan and pool evaluation entirely, so it is far cheaper under load")
        toml.set<Any>("adaptive_spawn.healthy_tps", config.adaptiveSpawn.healthyTps)
        // healthy_tps and critical_tps are described as the unrestricted bound and the fully
        // blocked bound; nothing in this file compares the two.
        toml.setComment("adaptive_spawn.healthy_tps", " TPS at or above which spawns are unrestricted")
        toml.set<Any>("adaptive_spawn.critical_tps", config.adaptiveSpawn.criticalTps)
        toml.setComment("adaptive_spawn.critical_tps", " TPS at or below which all spawns are blocked")
        toml.set<Any>("adaptive_spawn.max_local_density", config.adaptiveSpawn.maxLocalDensity)
        // 0 is documented as the off value for max_local_density; this file stores and reads it
        // like any other Int.
        toml.setComment("adaptive_spawn.max_local_density", " Max Pokemon within density_check_radius blocks before blocking spawns (0 = disabled)")
        toml.set<Any>("adaptive_spawn.density_check_radius", config.adaptiveSpawn.densityCheckRadius)
        toml.setComment("adaptive_spawn.density_check_radius", " Radius (blocks) for local density check around spawn point")
        toml.set<Any>("adaptive_spawn.near_player_spawn_protect_radius", config.adaptiveSpawn.nearPlayerSpawnProtectRadius)
        toml.setComment("adaptive_spawn.near_player_spawn_protect_radius", " Spawns within this radius (blocks) of a player are never blocked, so player-initiated spawns (fishing, PokeSnack) survive throttling and the density check (0 = disabled)")

        toml.setComment("batch_despawn", " Periodic batch despawn of excess Pokemon")
        toml.set<Any>("batch_despawn.enabled", config.batchDespawn.enabled)
        toml.setComment("batch_despawn.enabled", " Enable periodic batch despawn")
        toml.set<Any>("batch_despawn.tps_threshold", config.batchDespawn.tpsThreshold)
        toml.setComment("batch_despawn.tps_threshold", " Only run despawn sweep when TPS drops below this value")
        toml.set<Any>("batch_despawn.check_interval_ticks", config.batchDespawn.checkIntervalTicks)
        toml.setComment("batch_despawn.check_interval_ticks", " Ticks between despawn checks (200 = 10 seconds)")
        // max_pokemon_per_world and target_pokemon_per_world are written independently; any
        // relation between them is left to ConfigValidator when values pass through load or
        // setValue.
        toml.set<Any>("batch_despawn.max_pokemon_per_world", config.batchDespawn.maxPokemonPerWorld)
        toml.setComment("batch_despawn.max_pokemon_per_world", " Trigger despawn when world has more than this many Pokemon")
        toml.set<Any>("batch_despawn.target_pokemon_per_world", config.batchDespawn.targetPokemonPerWorld)
        toml.setComment("batch_despawn.target_pokemon_per_world", " Despawn until reaching this target count")
        toml.set<Any>("batch_despawn.max_despawn_per_cycle", config.batchDespawn.maxDespawnPerCycle)
        toml.setComment("batch_despawn.max_despawn_per_cycle", " Maximum entities to despawn per cycle")
        toml.set<Any>("batch_despawn.min_despawn_radius", config.batchDespawn.minDespawnRadius)
        toml.setComment("batch_despawn.min_despawn_radius", " Never despawn Pokemon closer than this to a player (blocks)")
        toml.set<Any>("batch_despawn.max_entity_age_ticks", config.batchDespawn.maxEntityAgeTicks)
        toml.setComment("batch_despawn.max_entity_age_ticks", " Max age in ticks before a wild Pokemon is despawned regardless of count (36000 = 30 minutes, 0 = disabled)")
        toml.set<Any>("batch_despawn.spawn_grace_period_ticks", config.batchDespawn.spawnGracePeriodTicks)
        toml.setComment("batch_despawn.spawn_grace_period_ticks", " Newly spawned Pokemon near a player are protected for this many ticks, so fishing/spawn results are not swept away (600 = 30 seconds, 0 = disabled)")
        toml.set<Any>("batch_despawn.protect_shiny", config.batchDespawn.protectShiny)
        toml.setComment("batch_despawn.protect_shiny", " Protect shiny Pokemon from despawn")
        toml.set<Any>("batch_despawn.protect_legendary", config.batchDespawn.protectLegendary)
        toml.setComment("batch_despawn.protect_legendary", " Protect legendary Pokemon from despawn")
        toml.set<Any>("batch_despawn.protect_mythical", config.batchDespawn.protectMythical)
        toml.setComment("batch_despawn.protect_mythical", " Protect mythical Pokemon from despawn")
        toml.set<Any>("batch_despawn.protect_ultra_beast", config.batchDespawn.protectUltraBeast)
        toml.setComment("batch_despawn.protect_ultra_beast", " Protect ultra beast Pokemon from despawn")
        toml.set<Any>("batch_despawn.protect_player_npc", config.batchDespawn.protectPlayerNpc)
        toml.setComment("batch_despawn.protect_player_npc", " Protect player-made NPC Pokemon from despawn (Pokemon whose vanilla PersistenceRequired flag was set via /data modify, e.g. pokemon center receptionists)")
        // Written as a TOML array of strings in the order config holds them; parseFromToml
        // lowercases the entries on the way back.
        toml.set<Any>("batch_despawn.species_blacklist", config.batchDespawn.speciesBlacklist)
        toml.setComment("batch_despawn.species_blacklist", " Species names that should never be despawned (lowercase, e.g. [\"pikachu\", \"eevee\"])")

        toml.setComment("emergency", " Emergency mode - aggressive optimization when TPS is critically low")
        toml.set<Any>("emergency.enabled", config.emergency.enabled)
        toml.setComment("emergency.enabled", " Enable emergency mode")
        toml.set<Any>("emergency.tps_threshold", config.emergency.tpsThreshold)
        toml.setComment("emergency.tps_threshold", " Activate emergency mode when TPS drops below this value")
        toml.set<Any>("emergency.skip_interval", config.emergency.skipInterval)
        toml.setComment("emergency.skip_interval", " Tick every Nth tick for all non-near Pokemon during emergency")
        toml.set<Any>("emergency.freeze_radius", config.emergency.freezeRadius)
        toml.setComment("emergency.freeze_radius", " Override freeze radius during emergency (blocks)")
        toml.set<Any>("emergency.block_all_spawns", config.emergency.blockAllSpawns)
        toml.setComment("emergency.block_all_spawns", " Block all Pokemon spawns during emergency")
        toml.set<Any>("emergency.force_despawn_sweep", config.emergency.forceDespawnSweep)
        toml.setComment("emergency.force_despawn_sweep", " Force an immediate despawn sweep when emergency activates")

        toml.setComment("tps_monitor", " TPS monitoring configuration")
        toml.set<Any>("tps_monitor.sample_window", config.tpsMonitor.sampleWindow)
        toml.setComment("tps_monitor.sample_window", " Number of ticks to average for TPS calculation (higher = smoother, lower = more responsive)")

        // Each patch key is a plain on/off flag; setValue accepts only the exact strings true and
        // false for these keys.
        toml.setComment("patches", " Cobblemon patches (thread safety, bugfixes, caches) — disable individual patches for troubleshooting")
        toml.set<Any>("patches.thread_safe_recall", config.patches.threadSafeRecall)
        toml.setComment("patches.thread_safe_recall", " Ensure SentOutState.recall() runs on the main server thread")
        toml.set<Any>("patches.thread_safe_battle_challenge", config.patches.threadSafeBattleChallenge)
        toml.setComment("patches.thread_safe_battle_challenge", " Ensure ChallengeHandler.handle() runs on the main server thread")
        toml.set<Any>("patches.thread_safe_riding_state", config.patches.threadSafeRidingState)
        toml.setComment("patches.thread_safe_riding_state", " Ensure RidingStateHandler.handle() runs on the main server thread")
        toml.set<Any>("patches.thread_safe_passenger_position", config.patches.threadSafePassengerPosition)
        toml.setComment("patches.thread_safe_passenger_position", " Ensure ServerboundUpdatePassengerPositionHandler.handle() runs on the main server thread (Cobblemon 1.8+)")
        toml.set<Any>("patches.fix_command_source_position", config.patches.fixCommandSourcePosition)
        toml.setComment("patches.fix_command_source_position", " Fix ServerCommandSource.getPosition() returning stale position for moving entities")
        toml.set<Any>("patches.fix_species_encoding", config.patches.fixSpeciesEncoding)
        toml.setComment("patches.fix_species_encoding", " Fix SpeciesRegistrySyncPacket buffer corruption on encoding failure")
        toml.set<Any>("patches.fix_evolution_packet", config.patches.fixEvolutionPacket)
        toml.setComment("patches.fix_evolution_packet", " Fix AddEvolutionPacket race condition during species registry sync")
        toml.set<Any>("patches.fix_cobbreeding_semver", config.patches.fixCobbreedingSemVer)
        toml.setComment("patches.fix_cobbreeding_semver", " Fix CobBreeding SemVer regex (\\d -> \\d+) preventing PokemonEgg crashes on multi-digit versions (no-op if CobBreeding absent)")
        toml.set<Any>("patches.cache_showdown_id", config.patches.cacheShowdownId)
        toml.setComment("patches.cache_showdown_id", " Cache Pokemon and Species showdownId() results")
        toml.set<Any>("patches.cache_battle_registry", config.patches.cacheBattleRegistry)
        toml.setComment("patches.cache_battle_registry", " O(1) battle lookup via HashMap cache on BattleRegistry")
        toml.set<Any>("patches.cache_battle_getters", config.patches.cacheBattleGetters)
        toml.setComment("patches.cache_battle_getters", " Cache PokemonBattle computed iterables (sides, actors, players)")
        toml.set<Any>("patches.cache_berry_lookup", config.patches.cacheBerryLookup)
        toml.setComment("patches.cache_berry_lookup", " Cache Berry lookup on BerryBlock and BerryBlockEntity")
        toml.set<Any>("patches.cache_pasture_tethering", config.patches.cachePastureTethering)
        toml.setComment("patches.cache_pasture_tethering", " Cache PCPosition in PastureBlockEntity.Tethering")
        toml.set<Any>("patches.cache_pc_iterators", config.patches.cachePcIterators)
        toml.setComment("patches.cache_pc_iterators", " Optimized PCBox and PCStore iterators without intermediate collections")

        toml.setComment("compat", " Compatibility with other mods")
        // Last section written, so with insertion order preserved it is also the last table in the
        // file.
        toml.set<Any>("compat.auto_disable_with_servercore", config.compat.autoDisableWithServerCore)
        toml.setComment("compat.auto_disable_with_servercore", " Auto-disable TickThrottle and AIFreeze when ServerCore is detected (both mods modify entity AI ticking)")
    }

    // --- applyKeyValue() — immutable copy-with-modification ---

    private fun applyKeyValue(
        config: IxviRelConfig,
        key: String,
        value: String
    ): IxviRelConfig? {
        return try {
            // Each branch parses value for one field and copies only that section and the outer
            // config, leaving every other field as it was. toBooleanStrict accepts only exactly
            // "true" or "false", so "TRUE", "yes" or "1" are rejected. Unknown keys, including
            // batch_despawn.species_blacklist, reach else and return null without a log line.
            when (key) {
                // TickThrottleConfig
                "tick_throttle.enabled" -> config.copy(tickThrottle = config.tickThrottle.copy(enabled = value.toBooleanStrict()))
                "tick_throttle.tps_threshold" -> config.copy(tickThrottle = config.tickThrottle.copy(tpsThreshold = value.toDouble()))
                "tick_throttle.near_player_radius" -> config.copy(tickThrottle = config.tickThrottle.copy(nearPlayerRadius = value.toInt()))
                "tick_throttle.far_player_radius" -> config.copy(tickThrottle = config.tickThrottle.copy(farPlayerRadius = value.toInt()))
                "tick_throttle.mid_skip_interval" -> config.copy(tickThrottle = config.tickThrottle.copy(midSkipInterval = value.toInt()))
                "tick_throttle.far_skip_interval" -> config.copy(tickThrottle = config.tickThrottle.copy(farSkipInterval = value.toInt()))

                // AiFreezeConfig
                "ai_freeze.enabled" -> config.copy(aiFreeze = config.aiFreeze.copy(enabled = value.toBooleanStrict()))
                "ai_freeze.tps_threshold" -> config.copy(aiFreeze = config.aiFreeze.copy(tpsThreshold = value.toDouble()))
                "ai_freeze.freeze_radius" -> config.copy(aiFreeze = config.aiFreeze.copy(freezeRadius = value.toInt()))
                "ai_freeze.cleanup_interval_ticks" -> config.copy(aiFreeze = config.aiFreeze.copy(cleanupIntervalTicks = value.toInt()))

                // AdaptiveSpawnConfig
                "adaptive_spawn.enabled" -> config.copy(adaptiveSpawn = config.adaptiveSpawn.copy(enabled = value.toBooleanStrict()))
                "adaptive_spawn.throttle_spawn_passes" -> config.copy(adaptiveSpawn = config.adaptiveSpawn.copy(throttleSpawnPasses = value.toBooleanStrict()))
                "adaptive_spawn.healthy_tps" -> config.copy(adaptiveSpawn = config.adaptiveSpawn.copy(healthyTps = value.toDouble()))
                "adaptive_spawn.critical_tps" -> config.copy(adaptiveSpawn = config.adaptiveSpawn.copy(criticalTps = value.toDouble()))
                "adaptive_spawn.max_local_density" -> config.copy(adaptiveSpawn = config.adaptiveSpawn.copy(maxLocalDensity = value.toInt()))
                "adaptive_spawn.density_check_radius" -> config.copy(adaptiveSpawn = config.adaptiveSpawn.copy(densityCheckRadius = value.toInt()))
                "adaptive_spawn.near_player_spawn_protect_radius" -> config.copy(adaptiveSpawn = config.adaptiveSpawn.copy(nearPlayerSpawnProtectRadius = value.toInt()))

                // BatchDespawnConfig (species_blacklist handled by addToBlacklist/removeFromBlacklist)
                "batch_despawn.enabled" -> config.copy(batchDespawn = config.batchDespawn.copy(enabled = value.toBooleanStrict()))
                "batch_despawn.tps_threshold" -> config.copy(batchDespawn = config.batchDespawn.copy(tpsThreshold = value.toDouble()))
                "batch_despawn.check_interval_ticks" -> config.copy(batchDespawn = config.batchDespawn.copy(checkIntervalTicks = value.toInt()))
                "batch_despawn.max_pokemon_per_world" -> config.copy(batchDespawn = config.batchDespawn.copy(maxPokemonPerWorld = value.toInt()))
                "batch_despawn.target_pokemon_per_world" -> config.copy(batchDespawn = config.batchDespawn.copy(targetPokemonPerWorld = value.toInt()))
                "batch_despawn.max_despawn_per_cycle" -> config.copy(batchDespawn = config.batchDespawn.copy(maxDespawnPerCycle = value.toInt()))
                "batch_despawn.min_despawn_radius" -> config.copy(batchDespawn = config.batchDespawn.copy(minDespawnRadius = value.toInt()))
                "batch_despawn.max_entity_age_ticks" -> config.copy(batchDespawn = config.batchDespawn.copy(maxEntityAgeTicks = value.toInt()))
                "batch_despawn.spawn_grace_period_ticks" -> config.copy(batchDespawn = config.batchDespawn.copy(spawnGracePeriodTicks = value.toInt()))
                "batch_despawn.protect_shiny" -> config.copy(batchDespawn = config.batchDespawn.copy(protectShiny = value.toBooleanStrict()))
                "batch_despawn.protect_legendary" -> config.copy(batchDespawn = config.batchDespawn.copy(protectLegendary = value.toBooleanStrict()))
                "batch_despawn.protect_mythical" -> config.copy(batchDespawn = config.batchDespawn.copy(protectMythical = value.toBooleanStrict()))
                "batch_despawn.protect_ultra_beast" -> config.copy(batchDespawn = config.batchDespawn.copy(protectUltraBeast = value.toBooleanStrict()))
                "batch_despawn.protect_player_npc" -> config.copy(batchDespawn = config.batchDespawn.copy(protectPlayerNpc = value.toBooleanStrict()))

                // EmergencyConfig
                "emergency.enabled" -> config.copy(emergency = config.emergency.copy(enabled = value.toBooleanStrict()))
                "emergency.tps_threshold" -> config.copy(emergency = config.emergency.copy(tpsThreshold = value.toDouble()))
                "emergency.skip_interval" -> config.copy(emergency = config.emergency.copy(skipInterval = value.toInt()))
                "emergency.freeze_radius" -> config.copy(emergency = config.emergency.copy(freezeRadius = value.toInt()))
                "emergency.block_all_spawns" -> config.copy(emergency = config.emergency.copy(blockAllSpawns = value.toBooleanStrict()))
                "emergency.force_despawn_sweep" -> config.copy(emergency = config.emergency.copy(forceDespawnSweep = value.toBooleanStrict()))

                // TpsMonitorConfig
                "tps_monitor.sample_window" -> config.copy(tpsMonitor = config.tpsMonitor.copy(sampleWindow = value.toInt()))

                // PatchesConfig
                "patches.thread_safe_recall" -> config.copy(patches = config.patches.copy(threadSafeRecall = value.toBooleanStrict()))
                "patches.thread_safe_battle_challenge" -> config.copy(patches = config.patches.copy(threadSafeBattleChallenge = value.toBooleanStrict()))
                "patches.thread_safe_riding_state" -> config.copy(patches = config.patches.copy(threadSafeRidingState = value.toBooleanStrict()))
                "patches.thread_safe_passenger_position" -> config.copy(patches = config.patches.copy(threadSafePassengerPosition = value.toBooleanStrict()))
                "patches.fix_command_source_position" -> config.copy(patches = config.patches.copy(fixCommandSourcePosition = value.toBooleanStrict()))
                "patches.fix_species_encoding" -> config.copy(patches = config.patches.copy(fixSpeciesEncoding = value.toBooleanStrict()))
                "patches.fix_evolution_packet" -> config.copy(patches = config.patches.copy(fixEvolutionPacket = value.toBooleanStrict()))
                "patches.fix_cobbreeding_semver" -> config.copy(patches = config.patches.copy(fixCobbreedingSemVer = value.toBooleanStrict()))
                "patches.cache_showdown_id" -> config.copy(patches = config.patches.copy(cacheShowdownId = value.toBooleanStrict()))
                "patches.cache_battle_registry" -> config.copy(patches = config.patches.copy(cacheBattleRegistry = value.toBooleanStrict()))
                "patches.cache_battle_getters" -> config.copy(patches = config.patches.copy(cacheBattleGetters = value.toBooleanStrict()))
                "patches.cache_berry_lookup" -> config.copy(patches = config.patches.copy(cacheBerryLookup = value.toBooleanStrict()))
                "patches.cache_pasture_tethering" -> config.copy(patches = config.patches.copy(cachePastureTethering = value.toBooleanStrict()))
                "patches.cache_pc_iterators" -> config.copy(patches = config.patches.copy(cachePcIterators = value.toBooleanStrict()))

                // CompatConfig
                "compat.auto_disable_with_servercore" -> config.copy(compat = config.compat.copy(autoDisableWithServerCore = value.toBooleanStrict()))

                else -> null
            }
        } catch (e: Exception) {
            // Logged at warn level with the exception message; the caller only sees null, which
            // setValue turns into false.
            IxviRel.LOGGER.warn("Invalid value '$value' for key '$key': ${e.message}")
            null
        }
    }
}
