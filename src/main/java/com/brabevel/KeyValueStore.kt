package com.brabevel

/**
 * getLong answers Long.MIN_VALUE and getBoolean false for a key that was never stored.
 */
interface KeyValueStore {
    fun put(key: String, value: Int)
    fun put(key: String, value: Boolean)
    fun getBoolean(key: String): Boolean
    /**
     * Long.MIN_VALUE marks a missing key, so a stored MIN_VALUE cannot be told apart from one.
     */
    fun getLong(key: String): Long
}
