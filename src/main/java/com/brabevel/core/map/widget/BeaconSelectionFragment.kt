/*
 * Shows a full-screen dialog listing the mapped beacons of every venue, facility and level known
 * to Pointr, and simulates the position of whichever beacon the user taps. onCreateView flattens
 * that hierarchy into WrappedBeacon rows, a bold header for each level that has beacons followed
 * by its beacon rows, and hands them to BeaconAdapter. Each Holder's click listener looks up its
 * row by adapter position and calls back into the fragment, which dismisses itself and passes the
 * row's beacon, if any, to Pointr's position simulator. With no rows at all, a centered message
 * view replaces the list.
 */
package com.brabevel.core.map.widget

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.MappedBeacon
import com.brabevel.core.map.util.UnitUtil

class BeaconSelectionFragment : DialogFragment() {

    lateinit var recyclerView: RecyclerView

    /**
     * A null mappedBeacon marks a level header row; the adapter shows it in bold, and tapping it
     * only dismisses the dialog.
     */
    class WrappedBeacon(val mappedBeacon: MappedBeacon?,
                        val name: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Full-screen theme with no title bar, set in onCreate because setStyle has no effect once
         * the dialog has been created.
         */
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        recyclerView = RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        val wrappedList = mutableListOf<WrappedBeacon>()

        // Null when Pointr is not initialised; then no rows are built and the empty message is
        // shown.
        val venueFacilityManager = Pointr.getPointr()?.venueFacilityManager

        venueFacilityManager?.venues?.forEach { venue ->
            venue.facilities.forEach { facility ->
                facility.levels.forEach { level ->
                    val beacons: Set<MappedBeacon>? = Pointr.getPointr()?.venueFacilityManager?.getMappedBeacons(venue.internalIdentifier, facility.internalIdentifier, level.index)
                    // Keyed by uuid, major and minor, so each beacon of the level gets its own row.
                    val beaconsMap = hashMapOf<String, MappedBeacon>()
                    beacons?.forEach { beacon ->
                        beaconsMap["${beacon.uuid}-${beacon.major}-${beacon.minor}"] = beacon
                    }

                    // A level with no beacons adds no header. For example, a level with two
                    // beacons gives three rows: its header, then two bullet rows.
                    if (beaconsMap.size > 0) {
                        val levelName = "Level: ${level.title}"
                        val wrapper = WrappedBeacon(null, levelName)
                        wrappedList.add(wrapper)
                    }
                    // Rows follow HashMap iteration order, so the beacons within a level are not
                    // sorted.
                    beaconsMap.entries.forEach { beacon ->
                        val beaconValue = beacon.value
                        val beaconName = " • ${beaconValue.title}"
                        val wrapper = WrappedBeacon(beaconValue, beaconName)
                        wrappedList.add(wrapper)
                    }
                }
            }
        }

        recyclerView.adapter = BeaconAdapter(wrappedList, object : BeaconAdapter.OnBeaconClickedListener {

            override fun onBeaconClicked(wrappedBeacon: WrappedBeacon) {
                // Dismiss comes first so the dialog closes even when Pointr or its positionSimulator
                // is null and no simulation occurs.
                dismiss()

                val mappedBeacon = wrappedBeacon.mappedBeacon
                mappedBeacon?.let {
                    Pointr.getPointr()?.positionSimulator?.simulateBeacon(mappedBeacon)
                }
            }
        })

        // When no level produced any row, the RecyclerView is dropped and a TextView is returned
        // in its place.
        val container = if (wrappedList.size > 0) {
            recyclerView
        } else {
            TextView(context).apply {
                text = "No beacons found"
                setTypeface(null, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f)
                gravity = Gravity.CENTER
            }
        }

        container.setBackgroundColor(Color.WHITE)
        // One-shot listener: it removes itself on the first global layout, then requests one more
        // layout pass.
        container.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                container.viewTreeObserver.removeOnGlobalLayoutListener(this)
                container.requestLayout()
            }
        })
        container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return container
    }

    class BeaconAdapter(val beacons: List<WrappedBeacon>, val onBeaconClickedListener: OnBeaconClickedListener) : RecyclerView.Adapter<BeaconAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // Every row is a plain TextView created in code; its padding, text size and click
            // handling are set up in Holder.
            return Holder(TextView(parent.context), beacons, onBeaconClickedListener)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val beaconWrapper = beacons[position]
            holder.tv.text = beaconWrapper.name
            holder.tv.setTypeface(null, if (beaconWrapper.mappedBeacon == null) Typeface.BOLD else Typeface.NORMAL)
        }

        class Holder(view: TextView, wrappedBeacons: List<WrappedBeacon>, onBeaconClickedListener: OnBeaconClickedListener) : RecyclerView.ViewHolder(view) {

            val tv: TextView = view

            init {
                // PADDING is passed through UnitUtil.convertDpToPixel and truncated to whole
                // pixels by toInt().
                val padding = UnitUtil.convertDpToPixel(PADDING, view.context).toInt()

                tv.setPadding(padding, padding, padding, padding)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE)
                tv.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // adapterPosition is read at click time, so the listener stays correct
                        // after the holder is rebound to another row; the list passed in is the
                        // same one the adapter binds from.
                        onBeaconClickedListener.onBeaconClicked(wrappedBeacons[adapterPosition])
                    }
                })
            }

            companion object {
                const val PADDING = 15.0f
                const val TEXT_SIZE = 17.0f
            }
        }

        override fun getItemCount(): Int {
            return beacons.size
        }

        interface OnBeaconClickedListener {
            fun onBeaconClicked(wrappedBeacon: WrappedBeacon)
        }
    }
}
