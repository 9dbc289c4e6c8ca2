package com.brabevel.core.management

import com.brabevel.core.management.interfaces.Advertiser

interface UserManager : Advertiser<UserManager.Listener> {

    /**
     * The signed-in user's session, or null when there is none.
     */
    val currentUserSession: UserSession?

    interface Listener : PTRListener {
        // A null language code is handed to listeners as is.
        fun onUserManagerPreferredLanguageUpdated(newLangCode: String?)
        // A null session means there is no longer a signed-in user.
        fun onUserManagerUserSessionUpdated(newSession: UserSession?)
    }
}
