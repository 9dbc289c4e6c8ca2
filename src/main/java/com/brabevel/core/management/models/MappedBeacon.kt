package com.brabevel.core.management.models

import com.brabevel.core.util.CppSharedPtr

/**
 * Equal when uuid, major and minor are equal.
 */
class MappedBeacon(@JvmField val cppSharedPtr: CppSharedPtr) {

    val uuid: String
        get() = getUuid0(cppSharedPtr)

    val major: Int
        get() = getMajor0(cppSharedPtr)

    val minor: Int
        get() = getMinor0(cppSharedPtr)

    val title: String
        get() = getTitle0(cppSharedPtr)

    override fun equals(other: Any?) =
        other is MappedBeacon && uuid == other.uuid && major == other.major && minor == other.minor

    /**
     * Built from the same three fields as equals. Title is left out of both, so beacons that
     * differ only by title are equal.
     */
    override fun hashCode() = (uuid.hashCode() * 31 + major) * 31 + minor

    private external fun getUuid0(cppSharedPtr: CppSharedPtr): String

    private external fun getMajor0(cppSharedPtr: CppSharedPtr): Int

    private external fun getMinor0(cppSharedPtr: CppSharedPtr): Int

    private external fun getTitle0(cppSharedPtr: CppSharedPtr): String
}
