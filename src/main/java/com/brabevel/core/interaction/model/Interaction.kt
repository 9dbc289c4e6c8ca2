package com.brabevel.core.interaction.model

/**
 * One contact with another device, built by the native core from the fed detections.
 */
data class Interaction(val deviceId: String, val timestamp: Long, val rssi: Int)
