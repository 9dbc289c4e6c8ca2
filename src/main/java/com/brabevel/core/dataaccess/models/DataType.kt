package com.brabevel.core.dataaccess.models

/**
 * Sent to the native side by ordinal: keep the order.
 */
enum class DataType { Poi, Graph, Walls, Maps }
