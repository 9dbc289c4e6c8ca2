/*
 * Stateless fallback that logs a warning and returns an empty, immutable venue set instead of
 * null.
 */
package com.brabevel.core.venue

import com.brabevel.core.management.models.Venue
import com.brabevel.core.nativecore.wrappers.Plog
import java.util.Collections

internal object EmptyVenuesFallback : Function0<Set<Venue>> {

    override fun invoke(): Set<Venue> {
        Plog.w("No venues available. Returning empty set")
        return Collections.emptySet()
    }
}
