package com.ixvirel.feature.spawnrate

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.entity.SpawnEvent
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.ixvirel.IxviRel
import com.ixvirel.config.AdaptiveSpawnConfig
import com.ixvirel.config.ConfigManager
import com.ixvirel.core.TpsMonitor
import com.ixvirel.feature.OptimizationFeature
import com.ixvirel.feature.emergency.EmergencyManager
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.AABB
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.tick.ServerTickEvent
import java.util.concurrent.ThreadLocalRandom

object AdaptiveSpawnManager : OptimizationFeature {
    override val name = "adaptive_spawn"
    override val enabled get() = ConfigManager.config.adaptiveSpawn.enabled

    private const val PLAYER_SPAWNER_CLASS = "com.cobblemon.mod.common.api.spawning.spawner.PlayerSpawner"

    var totalSpawns: Long = 0; private set
    var blockedSpawns: Long = 0; private set
    var densityBlockedSpawns: Long = 0; private set
    var skippedSpawnPasses: Long = 0; private set

    // Refreshed every server tick
    private var cachedConfig = AdaptiveSpawnConfig()
    private var cachedTps: Double = 20.0

    // [0.0, 1.0] multiplier for spawn passes, recomputed every server tick
    private var cachedSpawnPassFactor: Double = 1.0

    private var spawnHookChecked = false

    override fun initialize() {
        // Config and TPS are copied once per tick so the spawn event path reads plain fields
        // instead of looking them up per spawn.
        NeoForge.EVENT_BUS.addListener<ServerTickEvent.Post> {
            cachedConfig = ConfigManager.config.adaptiveSpawn
            cachedTps = TpsMonitor.currentTps
            cachedSpawnPassFactor = computeSpawnPassFactor()

            // Deferred to the first tick instead of initialize() and guarded so the reflection
            // check runs once per run.
            if (!spawnHookChecked) {
                spawnHookChecked = true
                verifySpawnPassHook()
            }
        }

        // Secondary gate applied to every Cobblemon entity spawn event
        CobblemonEvents.ENTITY_SPAWN.subscribe { onEntitySpawn(it) }
    }

    override fun onConfigReload() {}

    /**
     * Current spawn pass multiplier, as computed on the last server tick.
     */
    fun spawnPassFactor(): Double = cachedSpawnPassFactor

    /**
     * Counts a skipped spawn pass.
     */
    fun onSpawnPassSkipped() {
        skippedSpawnPasses++
    }

    /**
     * One-time startup check that the spawn pass hook was applied to PlayerSpawner:
     * the class must exist, still declare a no-argument tick(), and carry a field
     * merged in by this mod's mixin. Logs a warning when any of that is missing.
     */
    private fun verifySpawnPassHook() {
        if (!ConfigManager.config.adaptiveSpawn.throttleSpawnPasses) return

        val result: String? = try {
            // Loads without initializing the class, so the check has no static-initializer side
            // effects.
            val cls = Class.forName(PLAYER_SPAWNER_CLASS, false, javaClass.classLoader)
            val hasTick = cls.declaredMethods.any { it.name == "tick" && it.parameterCount == 0 }
            // Relies on the mixin adding a field whose name contains "ixvirel"; renaming
            // that field would report the hook as missing.
            val hasMixinField = cls.declaredFields.any { it.name.contains("ixvirel") }
            when {
                !hasTick && !hasMixinField -> "neither tick() nor the mixin field was found"
                !hasTick -> "tick() is gone from PlayerSpawner, so the injection point no longer exists"
                !hasMixinField -> "the mixin was not merged into PlayerSpawner"
                else -> null
            }
        } catch (e: ClassNotFoundException) {
            "$PLAYER_SPAWNER_CLASS is missing"
        } catch (e: Throwable) {
            "the check itself failed: ${e.javaClass.simpleName}: ${e.message}"
        }

        // Null means all checks passed and nothing is logged.
        val problem = result ?: return
        IxviRel.LOGGER.warn(
            "[IxviRel] adaptive_spawn.throttle_spawn_passes is enabled but the spawn hook did not apply: " +
                problem +
                ". Spawns are NOT being throttled by TPS right now. This build targets Cobblemon 1.8.x; on a " +
                "newer Cobblemon, run '/ixvirel set adaptive_spawn.throttle_spawn_passes false' to fall " +
                "back to the older end-of-pipeline throttling until the mod is updated."
        )
    }

    /**
     * Spawn pass factor: 1.0 when spawn pass throttling is off, 0.0 while an emergency
     * blocks all spawns, otherwise the TPS ramp from currentSpawnProbability().
     */
    private fun computeSpawnPassFactor(): Double {
        val cfg = cachedConfig
        // Returning 1.0 means passes run unthrottled; the per-spawn gate in onEntitySpawn takes
        // over when throttleSpawnPasses is off.
        if (!cfg.enabled || !cfg.throttleSpawnPasses) return 1.0

        // Same emergency gate as onEntitySpawn
        if (EmergencyManager.isEmergencyActive && ConfigManager.config.emergency.blockAllSpawns) return 0.0

        return currentSpawnProbability()
    }

    /**
     * TPS ramp: 1.0 at or above healthyTps, 0.0 at or below criticalTps, linear in between.
     */
    fun currentSpawnProbability(): Double {
        val cfg = cachedConfig
        val tps = cachedTps
        return when {
            tps >= cfg.healthyTps -> 1.0
            tps <= cfg.criticalTps -> 0.0
            else -> (tps - cfg.criticalTps) / (cfg.healthyTps - cfg.criticalTps)
        }
    }

    private fun onEntitySpawn(event: SpawnEvent<*>) {
        // Counted before the enabled check, so this total includes spawns seen while the feature
        // is off.
        totalSpawns++
        if (!enabled) return

        // Cached config and TPS, refreshed every server tick
        val cfg = cachedConfig
        val tps = cachedTps

        // Near-player protection: never block spawns close to players
        if (cfg.nearPlayerSpawnProtectRadius > 0) {
            val pokemon = event.entity
            val lvl = pokemon.level() as? ServerLevel
            if (lvl != null) {
                val protectSqr = cfg.nearPlayerSpawnProtectRadius.toDouble() *
                    cfg.nearPlayerSpawnProtectRadius.toDouble()
                val hasNearbyPlayer = lvl.players().any { p ->
                    p.distanceToSqr(pokemon) <= protectSqr
                }
                if (hasNearbyPlayer) return
            }
        }

        // Emergency block: cancel ALL spawns regardless of TPS curve or probability
        if (EmergencyManager.isEmergencyActive && ConfigManager.config.emergency.blockAllSpawns) {
            blockedSpawns++
            event.cancel()
            return
        }

        // Legacy probabilistic TPS gate, used only when spawn pass throttling is off.
        // Applies even when the density check below is disabled (maxLocalDensity == 0).
        if (!cfg.throttleSpawnPasses && tps < cfg.healthyTps) {
            if (tps <= cfg.criticalTps) {
                blockedSpawns++
                event.cancel()
                return
            }
            // Same ramp as currentSpawnProbability(); with critical 10, healthy 18 and TPS 14,
            // prob = 0.5, so about half of spawns pass.
            val prob = (tps - cfg.criticalTps) / (cfg.healthyTps - cfg.criticalTps)
            // nextDouble() is in [0, 1), so prob 1.0 never blocks and values just above 0 block
            // nearly all.
            if (ThreadLocalRandom.current().nextDouble() > prob) {
                blockedSpawns++
                event.cancel()
                return
            }
        }

        // Density check
        if (cfg.maxLocalDensity <= 0) return

        val entity = event.entity
        val lvl = entity.level() as? ServerLevel ?: return
        val pos = entity.position()
        val r = cfg.densityCheckRadius

        // Cube around the spawn position with the density check radius
        val aabb = AABB(pos.x - r, pos.y - r, pos.z - r, pos.x + r, pos.y + r, pos.z + r)
        // Counts every PokemonEntity in the cube, including the one being spawned if it is already
        // in the level; spawn is cancelled once the count reaches maxLocalDensity, e.g. 8 nearby
        // with a limit of 8 blocks it.
        val nearbyCount = lvl.getEntitiesOfClass(PokemonEntity::class.java, aabb) { true }.size

        if (nearbyCount >= cfg.maxLocalDensity) {
            densityBlockedSpawns++
            blockedSpawns++
            event.cancel()
        }
    }
}
