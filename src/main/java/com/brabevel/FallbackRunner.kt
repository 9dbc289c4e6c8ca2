package com.brabevel

/**
 * Null fallbacks: a null value runs the block or yields the fallback's value; tryOrCatch also
 * yields it when its block throws.
 */
object FallbackRunner {

    fun ifNull(value: Any?, block: () -> Unit) {
        if (value == null) block()
    }

    fun runOrFallback(value: Any?, block: () -> Unit) = ifNull(value, block)

    /**
     * The value comes back unchanged, so the result is still null after block runs.
     */
    fun <T> runIfNull(value: T?, block: () -> Unit): T? {
        ifNull(value, block)
        return value
    }

    fun <T> resolve(value: T?, fallback: () -> T): T = value ?: fallback()

    /**
     * Any Exception yields the fallback, as a null result does. Errors still propagate.
     */
    fun <T> tryOrCatch(block: () -> T?, fallback: () -> T): T = resolve(try { block() } catch (e: Exception) { null }, fallback)
}

/**
 * Unlike resolve, the fallback here may itself yield null.
 */
fun <T> orFallback(value: T?, fallbackSupplier: () -> T?): T? = value ?: fallbackSupplier()

fun <T> T?.fallback(block: () -> Unit) = FallbackRunner.ifNull(this, block)

fun <T> T?.runOrElse(block: () -> Unit) = FallbackRunner.ifNull(this, block)
