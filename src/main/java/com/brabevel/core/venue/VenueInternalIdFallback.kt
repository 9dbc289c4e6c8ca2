/*
 * Fallback holding the internal venue identifier that was asked for; invoking it logs that
 * identifier and yields null.
 */
package com.brabevel.core.venue

import com.brabevel.core.management.models.Venue
import com.brabevel.core.nativecore.wrappers.Plog

internal class VenueInternalIdFallback(private val venueInternalIdentifier: Int) : Function0<Venue?> {

    override fun invoke(): Venue? {
        Plog.w("No venue associated with internal identifier: $venueInternalIdentifier was found. Returning null.")
        return null
    }
}
