package com.brabevel.core.management.models

import com.brabevel.core.util.CppSharedPtr

/**
 * Equal when the internal identifiers are equal, whatever native object backs them.
 */
class Venue(@JvmField val cppSharedPtr: CppSharedPtr) {

    val internalIdentifier: Int
        get() = getInternalIdentifier0(cppSharedPtr)

    /**
     * Each read calls native code and wraps every facility anew.
     */
    val facilities: List<Facility>
        get() = getFacilities0(cppSharedPtr).map { Facility(it) }

    fun hasSameInternalIdentifier(other: Venue?) = other != null && internalIdentifier == other.internalIdentifier

    override fun equals(other: Any?) = other is Venue && hasSameInternalIdentifier(other)

    /**
     * Uses the identifier alone, matching equals, so equal venues hash alike.
     */
    override fun hashCode() = internalIdentifier

    override fun toString() = "Venue($internalIdentifier)"

    private external fun getInternalIdentifier0(cppSharedPtr: CppSharedPtr): Int

    private external fun getFacilities0(cppSharedPtr: CppSharedPtr): Array<CppSharedPtr>
}
