package com.brabevel.core.map.widget.search

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.AdvertiserFunction
import com.brabevel.BackgroundExecutor
import com.brabevel.core.R
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.PoiManager
import com.brabevel.core.management.models.Venue
import com.brabevel.core.poi.models.PoiContainer
import com.brabevel.core.util.PTRAdvertiserImpl

/**
 * Full-screen POI search: each change of the query runs a [SearchAction] on [selectedVenue]; a tapped
 * result row is passed to the [PTRSearchFragmentListener]s.
 */
class PTRSearchFragment : DialogFragment(), SearchResultRowEventListener {

    private val advertiser = PTRAdvertiserImpl<PTRSearchFragmentListener>()

    /**
     * Shut down in onDestroy, not with the view, so it lasts across view re-creation.
     */
    internal val executor = BackgroundExecutor(PTRSearchFragment::class.java.toString())

    var selectedVenue: Venue? = null

    /**
     * Read on each access. It is null when Pointr or its POI manager is not there.
     */
    internal val poiManager: PoiManager?
        get() = Pointr.getPointr()?.poiManager

    val poiSearchResultAdapter = PoiSearchResultAdapter(this)

    /**
     * Set in onCreateView. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var loadingIndicatorProgressBar: ProgressBar

    fun addListener(listener: PTRSearchFragmentListener) = advertiser.addListener(listener)

    fun removeListener(listener: PTRSearchFragmentListener) = advertiser.removeListener(listener)

    fun advertise(fn: (PTRSearchFragmentListener) -> Unit) = advertiser.advertise(AdvertiserFunction(fn))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full screen, with no action bar.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ptr_search, container, false)
        loadingIndicatorProgressBar = view.requireViewById(R.id.loadingIndicatorProgressBar)
        view.requireViewById<RecyclerView>(R.id.searchResultRecyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = poiSearchResultAdapter
        }
        view.requireViewById<EditText>(R.id.searchQueryEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Every edit starts a new search, including one that empties the query.
                SearchAction(this@PTRSearchFragment, s.toString()).invoke()
            }
        })
        return view
    }

    override fun onSearchResultRowEvent(poiContainer: PoiContainer, event: SearchResultRowEvent) {
        advertise { it.onSearchRowEvent(this, poiContainer, event) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shut down after super, so no later search can run on it.
        executor.shutdown()
    }
}
