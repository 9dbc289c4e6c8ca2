package com.brabevel.core.management.interfaces

/**
 * A common add and remove contract for objects that notify listeners of type T.
 */
interface Advertiser<T> {
    fun addListener(listener: T)
    fun removeListener(listener: T)
}
