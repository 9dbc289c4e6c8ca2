package com.brabevel.core.management.models

import com.brabevel.core.util.CppSharedPtr

/**
 * Equal when the internal identifiers are equal, whatever native object backs them.
 */
class Facility(@JvmField val cppSharedPtr: CppSharedPtr) {

    /**
     * Each read calls native code; nothing is cached.
     */
    val internalIdentifier: Int
        get() = getInternalIdentifier0(cppSharedPtr)

    val title: String
        get() = getTitle0(cppSharedPtr)

    /** The title, or the internal identifier when there is no title. */
    val displayableTitle: String
        get() = title.ifBlank { internalIdentifier.toString() }

    val venue: Venue?
        get() = getVenue0(cppSharedPtr)?.let { Venue(it) }

    /**
     * Every read builds a new list of new Level wrappers.
     */
    val levels: List<Level>
        get() = getLevels0(cppSharedPtr).map { Level(it) }

    /**
     * A null facility is never the same.
     */
    fun hasSameInternalIdentifier(other: Facility?) = other != null && internalIdentifier == other.internalIdentifier

    override fun equals(other: Any?) = other is Facility && hasSameInternalIdentifier(other)

    /**
     * Uses the identifier alone, matching equals, so equal facilities hash alike.
     */
    override fun hashCode() = internalIdentifier

    override fun toString() = "Facility($internalIdentifier, $title)"

    private external fun getInternalIdentifier0(cppSharedPtr: CppSharedPtr): Int

    private external fun getTitle0(cppSharedPtr: CppSharedPtr): String

    private external fun getVenue0(cppSharedPtr: CppSharedPtr): CppSharedPtr?

    private external fun getLevels0(cppSharedPtr: CppSharedPtr): Array<CppSharedPtr>
}
