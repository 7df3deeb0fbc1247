/*
 * Returns each Pokémon entity's squared distance to the nearest player in its level, memoized by
 * entity id until the end of the current server tick. Every caller in the same tick shares one
 * scan of the player list per entity.
 */
package com.ixvirel.core

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap
import net.minecraft.server.level.ServerLevel
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.tick.ServerTickEvent

object PlayerTracker {

    // NaN marks "not cached yet" for the current tick
    private val distanceCache = Int2DoubleOpenHashMap(256).apply {
        defaultReturnValue(Double.NaN)
    }

    /**
     * Clearing the cache after each tick keeps a distance from being reused in a later tick than
     * the one that measured it.
     */
    fun initialize() {
        NeoForge.EVENT_BUS.addListener { _: ServerTickEvent.Post ->
            distanceCache.clear()
        }
    }

    fun getNearestPlayerDistanceSq(entity: PokemonEntity): Double {

        val cached = distanceCache.get(entity.id)
        if (!cached.isNaN()) return cached

        // A level that is not a server level returns MAX_VALUE without caching it, which reads as
        // no player nearby.
        val world = entity.level() as? ServerLevel ?: return Double.MAX_VALUE
        val players = world.players()

        if (players.isEmpty()) {
            // An empty level is cached as MAX_VALUE, so later queries in this tick skip the player
            // lookup.
            distanceCache.put(entity.id, Double.MAX_VALUE)
            return Double.MAX_VALUE
        }

        var minDistSq = Double.MAX_VALUE

        for (i in 0 until players.size) {
            val dSq = players[i].distanceToSqr(entity)
            if (!dSq.isNaN() && dSq < minDistSq) minDistSq = dSq
        }

        if (!minDistSq.isNaN()) distanceCache.put(entity.id, minDistSq)
        return minDistSq
    }
}
