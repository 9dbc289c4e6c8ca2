/*
 * Both overloads pass the job to BackgroundExecutor.post, and the function form is wrapped in a
 * Runnable first.
 */
package com.brabevel

fun BackgroundExecutor.runOnUiThread(job: () -> Unit) {
    post(Runnable(job))
}

fun BackgroundExecutor.runOnUiThread(job: Runnable) {
    post(job)
}
