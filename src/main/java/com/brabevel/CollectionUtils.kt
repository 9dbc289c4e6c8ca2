package com.brabevel

object CollectionUtils {

    /**
     * Clears the target and adds all of the source, in place; callers hold the list's lock.
     */
    @JvmStatic
    fun <T> replaceContents(target: MutableList<T>, source: List<T>) {
        // Holding the lock keeps other threads from seeing the list empty between clear and
        // addAll.
        target.clear()
        target.addAll(source)
    }
}
