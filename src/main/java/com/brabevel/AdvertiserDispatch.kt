/*
 * Two ways to give a PTRAdvertiserImpl a callback: the extension wraps a lambda in an
 * AdvertiserListener, and the dispatch object wraps it in AdvertiserFunction.
 */
package com.brabevel

import com.brabevel.core.util.PTRAdvertiserImpl

inline fun <reified T> PTRAdvertiserImpl<T>.advertise(crossinline advertiserFunction: (T) -> Unit) {
    advertise(object : AdvertiserListener<T> {
        override fun advertise(listener: T) {
            advertiserFunction(listener)
        }
    })
}

object AdvertiserDispatch {
    fun <T> dispatch(advertiser: PTRAdvertiserImpl<T>, block: (T) -> Unit) {
        advertiser.advertise(AdvertiserFunction(block))
    }
}
