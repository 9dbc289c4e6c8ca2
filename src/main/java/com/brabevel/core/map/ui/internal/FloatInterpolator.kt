/*
 * Animates a float linearly from a previous to a current value, passing each frame's value to a
 * ValueUpdateListener. Each start call is posted to a BackgroundExecutor, where the animator from
 * an earlier call is cancelled and replaced, so only the latest request keeps reporting values.
 */
package com.brabevel.core.map.ui.internal

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import com.brabevel.BackgroundExecutor

internal class FloatInterpolator @JvmOverloads constructor(
    private val durationInMillis: Long = 100,
    private val repeatCount: Int = 0) {

    private val executor = BackgroundExecutor(FloatInterpolator::class.java.toString())

    private lateinit var valueAnimator: ValueAnimator
    private var isAnimationStarted = false

    fun start(previous: Float, current: Float, listener: ValueUpdateListener) {
        executor.post(object : Runnable {
            override fun run() {
                // Reading the lateinit valueAnimator before the first posted run assigns it would
                // throw, hence this flag.
                if (isAnimationStarted)
                    valueAnimator.cancel()

                valueAnimator = ValueAnimator.ofFloat(previous, current)
                valueAnimator.interpolator = LinearInterpolator()

                valueAnimator.duration = durationInMillis
                valueAnimator.repeatCount = repeatCount

                valueAnimator.addUpdateListener { animation ->
                    listener.onValueUpdated(animation.animatedValue as Float)
                }
                valueAnimator.start()
                isAnimationStarted = true
            }
        })
    }
}
