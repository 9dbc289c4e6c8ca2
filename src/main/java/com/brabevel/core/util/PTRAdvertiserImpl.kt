package com.brabevel.core.util

import com.brabevel.AdvertiserFunction
import com.brabevel.core.management.interfaces.Advertiser
import java.util.Collections
import java.util.HashSet

/**
 * Keeps a set of listeners, so a listener added twice is only held and notified once.
 */
open class PTRAdvertiserImpl<T> : Advertiser<T> {

    /**
     * The set is already synchronized, but every access also takes the lock, so iteration in
     * advertise cannot interleave with add or remove.
     */
    private val listeners: MutableSet<T> = Collections.synchronizedSet(HashSet())

    private val lock = Object()

    override fun addListener(listener: T) {
        synchronized(lock) {
            listeners.add(listener)
        }
    }

    override fun removeListener(listener: T) {
        synchronized(lock) {
            listeners.remove(listener)
        }
    }

    fun isListenersEmpty(): Boolean {
        synchronized(lock) {
            return listeners.isEmpty()
        }
    }

    fun advertise(advertiserFunction: AdvertiserFunction<T>) {
        synchronized(lock) {
            // Runs under the lock, so a listener that blocks stalls add and remove from other
            // threads until it returns. A copy is walked, so a listener may remove itself.
            listeners.toList().forEach(advertiserFunction::advertise)
        }
    }

}
