/*
 * Runs a poi search for one query text against the fragment's selected venue and shows the loading
 * indicator while it works. Listeners hear the query first. The search itself runs through
 * executor.execute, and each view change goes back through executor.post, ending with the
 * indicator hidden.
 */
package com.brabevel.core.map.widget.search

import android.view.View
import com.brabevel.FallbackRunner
import com.brabevel.core.management.Pointr
import com.brabevel.core.nativecore.wrappers.Plog
import java.util.Collections

internal class SearchAction(private val fragment: PTRSearchFragment,
                            private val searchText: String) : () -> Unit {

    override fun invoke() {

        fragment.advertise { it.onSearchInput(searchText) }

        fragment.loadingIndicatorProgressBar.visibility = View.VISIBLE

        fragment.executor.execute {
            // A missing venue is taken from the last valid calculated location and kept on the
            // fragment for later searches.
            if (fragment.selectedVenue == null) {
                fragment.selectedVenue =
                        Pointr.getPointr()?.positionManager?.lastValidCalculatedLocation?.venue
                if (fragment.selectedVenue == null) {
                    Plog.w("Selected Venue is null. Can't perform the search")
                    fragment.executor.post { fragment.loadingIndicatorProgressBar.visibility = View.GONE }
                    return@execute
                }
            }

            // result is null when poiManager is absent or searchPois returns null, and otherwise
            // holds what post returned.
            val result = fragment.poiManager?.searchPois(fragment.selectedVenue!!, searchText)?.let { poiContainer ->
                fragment.executor.post {
                    fragment.poiSearchResultAdapter.submitList(poiContainer.poiList)
                }
            }

            // Clears the results when no search could be performed
            FallbackRunner.runOrFallback(result) {
                fragment.executor.post {
                    fragment.poiSearchResultAdapter.submitList(Collections.emptyList())
                }
            }

            // Hides the indicator whether or not results were submitted.
            fragment.executor.post {
                fragment.loadingIndicatorProgressBar.visibility = View.GONE
            }

        }
    }
}
