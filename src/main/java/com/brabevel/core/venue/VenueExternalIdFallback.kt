/*
 * Fallback holding the external venue identifier that was asked for; invoking it logs that
 * identifier and yields null.
 */
package com.brabevel.core.venue

import com.brabevel.core.management.models.Venue
import com.brabevel.core.nativecore.wrappers.Plog

internal class VenueExternalIdFallback(private val venueExternalIdentifier: String) : Function0<Venue?> {

    override fun invoke(): Venue? {
        Plog.w("No venue associated with external identifier: $venueExternalIdentifier was found. Returning null")
        return null
    }
}
