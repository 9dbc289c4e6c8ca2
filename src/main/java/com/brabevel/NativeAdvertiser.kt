/*
 * Tracks one native listener wrapper per listener for an advertiser held through a native shared
 * pointer. addListener and removeListener delegate to synchronized register and unregister
 * methods. Subclasses create wrappers and remove them natively.
 */
package com.brabevel

import android.util.ArrayMap
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.util.CppSharedPtr

abstract class NativeAdvertiser<T : PTRListener>(@JvmField val nativeRef: CppSharedPtr) : Advertiser<T> {

  /**
   * Keyed by the listener's equals and hashCode. Every access happens inside the synchronized
   * methods below.
   */
  private val listenerWrappers: MutableMap<T, CppSharedPtr>

  init {
    this.listenerWrappers = ArrayMap()
  }

  override fun addListener(listener: T) {
    registerListener(listener)
  }

  override fun removeListener(listener: T) {
    unregisterListener(listener)
  }

  @Synchronized
  open fun registerListener(listener: T) {
    // Registering a listener again is a no-op, so createListenerWrapper runs at most once per
    // listener while it stays registered.
    if (!listenerWrappers.containsKey(listener)) {
      listenerWrappers[listener] = createListenerWrapper(this.nativeRef, listener)
    }
  }

  @Synchronized
  open fun unregisterListener(listener: T) {
    // The wrapper is taken out of the map first. An unknown listener returns null and triggers no
    // native call.
    val wrapper = listenerWrappers.remove(listener)

    if (wrapper != null) {
      removeListener0(this.nativeRef, wrapper)
    }
  }

  protected abstract fun createListenerWrapper(nativeRef: CppSharedPtr, listener: T): CppSharedPtr

  protected abstract fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)
}
