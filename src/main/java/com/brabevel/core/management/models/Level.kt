package com.brabevel.core.management.models

import com.brabevel.core.util.CppSharedPtr

/**
 * Equal when the facility and the index are equal, whatever native object backs them.
 */
class Level(@JvmField val cppSharedPtr: CppSharedPtr) {

    val index: Int
        get() = getIndex0(cppSharedPtr)

    val title: String
        get() = getTitle0(cppSharedPtr)

    /** The title, or the index when there is no title. */
    val displayableTitle: String
        get() = title.ifBlank { index.toString() }

    val facility: Facility?
        get() = getFacility0(cppSharedPtr)?.let { Facility(it) }

    /**
     * Two levels without a facility are equal when their indexes match.
     */
    override fun equals(other: Any?) = other is Level && index == other.index && facility == other.facility

    /**
     * Kept in step with equals. Facility hash 7 and index 2 give 31 * 7 + 2 = 219; with no
     * facility the hash is the index.
     */
    override fun hashCode() = 31 * (facility?.hashCode() ?: 0) + index

    override fun toString() = "Level($index, $title)"

    private external fun getIndex0(cppSharedPtr: CppSharedPtr): Int

    private external fun getTitle0(cppSharedPtr: CppSharedPtr): String

    private external fun getFacility0(cppSharedPtr: CppSharedPtr): CppSharedPtr?
}
