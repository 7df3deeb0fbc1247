package com.ixvirel.feature

/**
 * Registered with FeatureManager, which calls initialize once and onConfigReload on each reload.
 */
interface OptimizationFeature {

    val name: String

    val enabled: Boolean

    fun initialize()

    fun onConfigReload()
}
