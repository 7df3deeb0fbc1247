package com.ixvirel.config

/**
 * Patch toggles.
 */

data class PatchesConfig(
    // Thread-safety rewrites.
    val threadSafeRecall: Boolean = false,
    val threadSafeBattleChallenge: Boolean = false,
    val threadSafeRidingState: Boolean = false,
    val threadSafePassengerPosition: Boolean = false,

    val fixCommandSourcePosition: Boolean = false,
    val fixSpeciesEncoding: Boolean = false,
    val fixEvolutionPacket: Boolean = false,
    val fixCobbreedingSemVer: Boolean = false,

    // Caching rewrites.
    val cacheShowdownId: Boolean = false,
    val cacheBattleRegistry: Boolean = false,
    val cacheBattleGetters: Boolean = false,
    val cacheBerryLookup: Boolean = false,
    val cachePastureTethering: Boolean = false,
    val cachePcIterators: Boolean = true
)
