/*
 * Holds the compatibility section's single switch, which defaults to true.
 */
package com.ixvirel.config

data class CompatConfig(
    val autoDisableWithServerCore: Boolean = true
)
