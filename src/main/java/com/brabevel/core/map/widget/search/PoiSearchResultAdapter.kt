/*
 * Feeds poi search results into a RecyclerView, with ListAdapter and PoiDiffCallback working out
 * row changes whenever a new list is submitted. Each row holder looks up its views once and
 * refills them from a poi on every bind. A row click becomes a SHOW_POI event, with that poi
 * wrapped in a PoiContainer for the listener.
 */
package com.brabevel.core.map.widget.search

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.core.R
import com.brabevel.core.dataaccess.models.poi.Poi
import com.brabevel.core.map.util.inflate
import com.brabevel.core.poi.models.PoiContainer

class PoiSearchResultAdapter(private val listener: SearchResultRowEventListener) :
    ListAdapter<Poi, PoiSearchResultAdapter.PoiSummaryViewHolder>(PoiDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiSummaryViewHolder {
        return PoiSummaryViewHolder(parent.inflate(R.layout.item_poi_summary))
    }

    override fun onBindViewHolder(holder: PoiSummaryViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class PoiSummaryViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * requireViewById throws if the layout lacks an id, so item_poi_summary must provide all
         * four views.
         */
        private val poiNameTextView = ViewCompat.requireViewById<TextView>(view, R.id.poiNameTextView)
        private val poiLocationTextView = ViewCompat.requireViewById<TextView>(view, R.id.poiLocationTextView)
        private val poiDescriptionTextView = ViewCompat.requireViewById<TextView>(view, R.id.poiDescriptionTextView)
        private val poiImageView = ViewCompat.requireViewById<ImageView>(view, R.id.poiImageView)

        fun bind(poi: Poi) {
            itemView.contentDescription = poi.id
            // isEmpty treats a null and an empty description alike and hides the line, and the
            // line is shown again when a recycled row gets a poi that has one.
            if (TextUtils.isEmpty(poi.description)) {
                poiDescriptionTextView.visibility = View.GONE
            } else {
                poiDescriptionTextView.visibility = View.VISIBLE
                poiDescriptionTextView.text = poi.description
            }
            poiNameTextView.text = poi.name
            // Joins the facility and level titles with a hyphen, so for example Hall and 2 give
            // Hall-2.
            poiLocationTextView.text = "${poi.facility?.title}-${poi.level?.title}"
            poiImageView.setImageResource(poi.defaultPoiImage)
            // Set on every bind, replacing the previous listener, so a recycled row reports the
            // poi it now shows.
            view.setOnClickListener {
                listener.onSearchResultRowEvent(PoiContainer(poi),
                    SearchResultRowEvent.SHOW_POI)

            }
        }
    }

}
