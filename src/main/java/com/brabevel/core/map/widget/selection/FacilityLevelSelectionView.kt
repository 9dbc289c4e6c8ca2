package com.brabevel.core.map.widget.selection

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.brabevel.core.R

/**
 * Two tappable labels, the selected facility and the selected level; taps go to the [Listener]s.
 */
class FacilityLevelSelectionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Calls go out in the order listeners were added. Adding the same listener twice has no
     * effect.
     */
    private val listeners = LinkedHashSet<Listener>()
    private val facilityTextView: TextView
    private val levelTextView: TextView

    init {
        // Attached to this layout, so requireViewById finds the labels.
        LayoutInflater.from(context).inflate(R.layout.view_facility_level_selection, this, true)
        facilityTextView = requireViewById(R.id.selectedFacilityTextView)
        levelTextView = requireViewById(R.id.selectedLevelTextView)
        // A copy is iterated, so a listener may add or remove listeners during the call.
        facilityTextView.setOnClickListener { listeners.toList().forEach { it.onFacilitySelectClicked() } }
        levelTextView.setOnClickListener { listeners.toList().forEach { it.onLevelSelectClicked() } }
    }

    fun setSelectedFacilityText(text: String) {
        facilityTextView.text = text
    }

    fun setSelectedLevelText(text: String) {
        levelTextView.text = text
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    interface Listener {
        fun onFacilitySelectClicked()

        fun onLevelSelectClicked()
    }
}
