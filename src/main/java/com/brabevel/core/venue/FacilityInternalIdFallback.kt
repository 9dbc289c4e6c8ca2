/*
 * Fallback built with the internal identifier that was looked up; invoking it logs that identifier
 * in a warning and yields null.
 */
package com.brabevel.core.venue

import com.brabevel.core.management.models.Facility
import com.brabevel.core.nativecore.wrappers.Plog

internal class FacilityInternalIdFallback(private val facilityInternalIdentifier: Int) : Function0<Facility?> {

    override fun invoke(): Facility? {
        Plog.w("No facility associated with internal identifier: $facilityInternalIdentifier was found. Returning null.")
        return null
    }
}
