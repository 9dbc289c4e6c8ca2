package com.brabevel

import android.content.Context

object ProxySettingsReader {

    /**
     * The system proxy as "host:port" (the platform sets http.proxyHost/Port for the process), or
     * null when none is set.
     */
    @JvmStatic
    fun readProxyUrl(context: Context): String? {
        val host = System.getProperty("http.proxyHost")
        // An empty host counts as no proxy.
        if (host.isNullOrEmpty()) return null
        // The port defaults to 80 when unset, so host "proxy" gives "proxy:80".
        return host + ":" + (System.getProperty("http.proxyPort") ?: "80")
    }
}
