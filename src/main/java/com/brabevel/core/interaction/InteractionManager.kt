package com.brabevel.core.interaction

import com.brabevel.core.interaction.model.Interaction
import com.brabevel.core.management.PTRListener

interface InteractionManager {

    fun setMode(mode: Int)
    fun getMode(): Int
    fun isOnline(): Boolean
    fun getInteractions(timestampStart: Long, timestampEnd: Long): List<Interaction>
    fun getInteractionsNthDayBefore(daysBefore: Int): List<Interaction>
    fun getInteractionsGroupedByDay(timestampStart: Long, timestampEnd: Long): Map<Int, List<Interaction>>
    fun getInteractingDevices(): List<String>
    fun start()
    fun stop()

    /**
     * Adds nothing to PTRListener.
     */
    interface Listener : PTRListener
}
