package com.ixvirel.feature.ghostfix

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.ixvirel.IxviRel
import net.minecraft.server.level.ServerLevel
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent

/**
 * Ghost Pokemon Entity Handler
 *
 * Runs a PokemonEntity's delegate tick() as soon as the entity joins a server level,
 * and again when a player starts tracking it. Failures are logged at debug level
 * and otherwise ignored.
 *
 * Two hook points are used:
 *   1. EntityJoinLevelEvent — Pokemon enters a server level
 *   2. StartTracking — a player starts tracking the entity
 */
object GhostEntityHandler {

    /**
     * Registers both hooks; calling this more than once adds duplicate listeners.
     */
    fun initialize() {
        // Hook: entity joins world
        NeoForge.EVENT_BUS.addListener { event: EntityJoinLevelEvent ->
            val entity = event.entity as? PokemonEntity ?: return@addListener
            // Client-side joins are ignored; only server levels run the delegate tick here.
            if (event.level !is ServerLevel) return@addListener

            try {
                // Runs regardless of whether the entity is already in a valid state; any Exception
                // is swallowed so a failing entity never aborts the join event.
                entity.delegate.tick(entity)
            } catch (e: Exception) {
                // Non-fatal; logged at debug level only
                IxviRel.LOGGER.debug(
                    "GhostFix: delegate.tick() failed during EntityJoinLevel for {} at ({}, {}, {}) — {}",
                    (entity.pokemon?.species?.name) ?: "unknown",
                    entity.blockPosition().x,
                    entity.blockPosition().y,
                    entity.blockPosition().z,
                    e.message
                )
            }
        }

        // Hook: player starts tracking entity
        NeoForge.EVENT_BUS.addListener { event: PlayerEvent.StartTracking ->
            val entity = event.target as? PokemonEntity ?: return@addListener
            // Fires once per player that begins tracking, so the same entity may be ticked several
            // times.
            try {
                entity.delegate.tick(entity)
            } catch (e: Exception) {
                IxviRel.LOGGER.debug(
                    "GhostFix: delegate.tick() failed during StartTracking for {} — {}",
                    entity.pokemon?.species?.name ?: "unknown",
                    e.message
                )
            }
        }
    }
}
