/*
 * Calls refreshAll in one executor job, then posts clash resolution to mapCanvas, so resolve is
 * queued only after the refresh returns.
 */
package com.brabevel.core.map.widget.mapview

internal class RefreshAllMapDrawablesTask(private val fragment: PTRMapFragment) : () -> Unit {
    override fun invoke() {
        fragment.executor.execute({
            fragment.mapDrawableHandler?.refreshAll()
            fragment.mapCanvas.post {
                fragment.poiViewClashResolver?.resolve()
            }
        })
    }
}
