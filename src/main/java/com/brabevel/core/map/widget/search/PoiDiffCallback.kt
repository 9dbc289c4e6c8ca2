package com.brabevel.core.map.widget.search

import androidx.recyclerview.widget.DiffUtil
import com.brabevel.core.dataaccess.models.poi.Poi

internal class PoiDiffCallback : DiffUtil.ItemCallback<Poi>() {

    /**
     * Rows are matched by identifier, so an edited POI keeps its row.
     */
    override fun areItemsTheSame(oldItem: Poi, newItem: Poi) = oldItem.identifier == newItem.identifier

    /**
     * Only name and description are compared, so changes to other fields do not rebind the row.
     */
    override fun areContentsTheSame(oldItem: Poi, newItem: Poi) =
        oldItem.name == newItem.name && oldItem.description == newItem.description
}
