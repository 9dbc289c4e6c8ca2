package com.brabevel

/**
 * Called once per listener by PTRAdvertiserImpl.advertise.
 */
fun interface AdvertiserFunction<T> {
    /**
     * Receives one listener at a time; as a fun interface it also takes a Kotlin lambda.
     */
    fun advertise(listener: T)
}
