/*
 * Stateless fallback that logs a warning and hands back an empty mapped-beacon set instead of
 * null.
 */
package com.brabevel.core.venue

import com.brabevel.core.management.models.MappedBeacon
import com.brabevel.core.nativecore.wrappers.Plog
import java.util.Collections

internal object EmptyMappedBeaconsFallback : Function0<Set<MappedBeacon>> {

    override fun invoke(): Set<MappedBeacon> {
        Plog.w("No venues available. Returning empty set")
        // One shared immutable empty set; adding to it throws.
        return Collections.emptySet()
    }
}
