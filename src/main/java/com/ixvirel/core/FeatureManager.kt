/*
 * Keeps a registry of optimization features in the order they were registered, and passes
 * initialization and config reloads on to each of them, with shared services reloading first.
 */
package com.ixvirel.core

import com.ixvirel.compat.ServerCoreCompat
import com.ixvirel.feature.OptimizationFeature

object FeatureManager {

    private val features = mutableListOf<OptimizationFeature>()

    fun register(feature: OptimizationFeature) {
        features.add(feature)
    }

    fun initializeAll() {
        features.forEach { it.initialize() }
    }

    fun onReload() {

        // The shared monitor and compat layer reload before any feature, so every feature's
        // onConfigReload runs after them.
        TpsMonitor.onConfigReload()

        ServerCoreCompat.onConfigReload()
        features.forEach { it.onConfigReload() }
    }

    fun getFeatureByName(name: String): OptimizationFeature? {
        // Matching ignores case, and when two features share a name the first one registered wins.
        return features.find { it.name.equals(name, ignoreCase = true) }
    }
}
