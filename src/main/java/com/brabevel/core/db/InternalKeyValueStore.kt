package com.brabevel.core.db

import com.brabevel.KeyValueStore
import com.brabevel.core.util.CppSharedPtr

/**
 * Values live in the native storage. Ints are kept as longs, so getLong reads back what
 * put(String, Int) stored. getLong0 answers Long.MIN_VALUE and getBoolean0 false for a key never
 * stored.
 */
class InternalKeyValueStore(private val nativeRef: CppSharedPtr) : KeyValueStore {

    /**
     * Widening keeps every Int exactly, so -1 stays -1 and never reads back as the missing marker.
     */
    override fun put(key: String, value: Int) = putLong0(nativeRef, key, value.toLong())

    override fun put(key: String, value: Boolean) = putBoolean0(nativeRef, key, value)

    override fun getBoolean(key: String): Boolean = getBoolean0(nativeRef, key)

    /**
     * Long.MIN_VALUE means the key was never stored.
     */
    override fun getLong(key: String): Long = getLong0(nativeRef, key)

    private external fun putLong0(nativeRef: CppSharedPtr, key: String, value: Long)

    private external fun putBoolean0(nativeRef: CppSharedPtr, key: String, value: Boolean)

    private external fun getBoolean0(nativeRef: CppSharedPtr, key: String): Boolean

    private external fun getLong0(nativeRef: CppSharedPtr, key: String): Long
}
