package com.brabevel.core.management

import com.brabevel.core.management.interfaces.Advertiser

/**
 * appState is 3 while an activity of the app is started (foreground) and 2 otherwise.
 */
interface AppStateManager : Advertiser<AppStateManager.Listener> {

    val appState: Int

    interface Listener {
        /**
         * Fired only on a real change, so newState and oldState always differ.
         */
        fun onAppStateManagerChangeState(newState: Int, oldState: Int)
    }
}
