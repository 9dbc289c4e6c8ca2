package com.brabevel.core.configuration

/** uuidList: the beacon UUIDs the SDK scans for. */
class SdkConfiguration(val uuidList: List<String>)
