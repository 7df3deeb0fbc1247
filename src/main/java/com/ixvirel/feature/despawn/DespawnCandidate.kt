package com.ixvirel.feature.despawn

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity

/**
 * Represents a Pokemon entity scored for despawn priority.
 *
 * Higher [score] values mean the entity should be despawned first.
 * Factors that increase score: far from players, low level.
 *
 * @param entity The Pokemon entity.
 * @param score Composite priority score (higher = despawn sooner).
 */
data class DespawnCandidate(
    val entity: PokemonEntity,
    val score: Double
)
