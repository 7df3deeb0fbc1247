package com.ixvirel.config

/** TPS monitoring configuration. */
data class TpsMonitorConfig(
    // Number of samples kept by the monitor.
    val sampleWindow: Int = 100
)
