package com.brabevel.core.management

import android.content.Context
import com.brabevel.NativeAdvertiser
import com.brabevel.core.util.CppSharedPtr

/**
 * Kotlin front for the native user manager; the session and its updates come from native code.
 */
internal class UserManagerImpl(nativeRef: CppSharedPtr, context: Context) :
    NativeAdvertiser<UserManager.Listener>(nativeRef), UserManager {

    /**
     * Read from native on every access and not cached, so two reads can differ.
     */
    override val currentUserSession: UserSession?
        get() = getCurrentUserSession0(nativeRef)

    override fun createListenerWrapper(nativeRef: CppSharedPtr, listener: UserManager.Listener): CppSharedPtr =
        addListener0(nativeRef, listener)

    private external fun getCurrentUserSession0(nativeRef: CppSharedPtr): UserSession?

    private external fun addListener0(nativeRef: CppSharedPtr, listener: UserManager.Listener): CppSharedPtr

    external override fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)
}
