package com.brabevel.core.configuration

/** Runtime overrides handed to ConfigurationManager.updateRuntimeConfiguration; null = not overridden. */
class MutableConfiguration {
    val positionManagerConfiguration = MutablePositionManagerConfiguration()
}

class MutablePositionManagerConfiguration {
    /**
     * Null keeps the configured value, while true or false overrides it.
     */
    var shouldRestartBleWhenCorrupted: Boolean? = null
}
