package com.brabevel.core.management.internal

import com.brabevel.NativeAdvertiser
import com.brabevel.core.management.PositionManager
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.util.CppSharedPtr
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Calculated locations, from the native core or the position simulator, reach the listeners
 * through onCalculatedLocation; the other callbacks come through the native listener wrappers.
 */
class PositionManagerImpl(nativeRef: CppSharedPtr) :
    NativeAdvertiser<PositionManager.Listener>(nativeRef), PositionManager {

    /**
     * Kept beside the native registration so onCalculatedLocation can call listeners directly. The
     * copy-on-write set lets the native thread iterate while listeners are added or removed, and
     * it ignores duplicates.
     */
    private val listeners = CopyOnWriteArraySet<PositionManager.Listener>()

    /**
     * Volatile because it is written on the native thread and read by the getters on any thread.
     */
    @Volatile
    private var currentCalculatedLocation: CalculatedLocation? = null

    @Volatile
    private var lastValidCalculatedLocation: CalculatedLocation? = null

    override fun createListenerWrapper(nativeRef: CppSharedPtr, listener: PositionManager.Listener): CppSharedPtr =
        addListener0(nativeRef, listener)

    override fun registerListener(listener: PositionManager.Listener) {
        super.registerListener(listener)
        listeners.add(listener)
    }

    override fun unregisterListener(listener: PositionManager.Listener) {
        super.unregisterListener(listener)
        listeners.remove(listener)
    }

    /**
     * Called by the native core on its own thread.
     */
    fun onCalculatedLocation(calculatedLocation: CalculatedLocation) {
        // Replaced on every update, valid or not. The last valid location changes only when
        // isValid is true, so it can lag behind this one.
        currentCalculatedLocation = calculatedLocation
        if (calculatedLocation.isValid) lastValidCalculatedLocation = calculatedLocation
        listeners.forEach { it.onPositionManagerCalculatedLocation(calculatedLocation) }
    }

    override fun start() = start0(nativeRef)

    override fun stop() = stop0(nativeRef)

    override fun getCurrentCalculatedLocation(): CalculatedLocation? = currentCalculatedLocation

    override fun getLastValidCalculatedLocation(): CalculatedLocation? = lastValidCalculatedLocation

    override fun getState(): PositioningTypes.PositioningServiceState = getState0(nativeRef)

    private external fun start0(nativeRef: CppSharedPtr)

    private external fun stop0(nativeRef: CppSharedPtr)

    private external fun getState0(nativeRef: CppSharedPtr): PositioningTypes.PositioningServiceState

    private external fun addListener0(nativeRef: CppSharedPtr, listener: PositionManager.Listener): CppSharedPtr

    external override fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)
}
