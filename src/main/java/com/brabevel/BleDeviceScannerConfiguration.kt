/*
 * Holds the scanner's beacon, service and characteristic identifiers, its scan and silence
 * durations, a sanity cycle threshold and two GATT failure counts as a value object. Every
 * constructor value is part of equals, hashCode and toString. The two durations are vars with
 * private setters, so only code inside this class could change them. Such a change would also
 * change equals and hashCode.
 */
package com.brabevel

class BleDeviceScannerConfiguration(
    val uuidBeacon: String,
    uuidService: String,
    uuidCharDeviceId: String,
    uuidCharRssiAtOneMeter: String,
    scanDuration: Float,
    silenceDuration: Float,
    sanityCycleThreshold: Int,
    gattConnectionReadFailureCount: Int,
    gattServiceDiscoveryFailureCount: Int
) {

  val uuidService = uuidService

  val uuidCharDeviceId = uuidCharDeviceId

  val uuidCharRssiAtOneMeter = uuidCharRssiAtOneMeter

  /**
   * Readable everywhere, but only this class may reassign it; an instance used as a map key or set
   * member must keep it unchanged.
   */
  var scanDuration: Float = scanDuration
    private set

  var silenceDuration: Float = silenceDuration
    private set

  /**
   * Private and only read by the three overrides below, so callers cannot query it directly.
   */
  private var sanityCycleThreshold: Int = sanityCycleThreshold

  val gattConnectionReadFailureCount = gattConnectionReadFailureCount

  val gattServiceDiscoveryFailureCount = gattServiceDiscoveryFailureCount

  override fun equals(other: Any?): Boolean {
    // Compares all nine constructor values. The durations use compareTo, so NaN equals NaN and
    // 0.0f differs from -0.0f, matching Float.hashCode.
    return if (this === other) true else other is BleDeviceScannerConfiguration &&
        uuidBeacon == other.uuidBeacon &&
        uuidService == other.uuidService &&
        uuidCharDeviceId == other.uuidCharDeviceId &&
        uuidCharRssiAtOneMeter == other.uuidCharRssiAtOneMeter &&
        scanDuration.compareTo(other.scanDuration) == 0 &&
        silenceDuration.compareTo(other.silenceDuration) == 0 &&
        sanityCycleThreshold == other.sanityCycleThreshold &&
        gattConnectionReadFailureCount == other.gattConnectionReadFailureCount &&
        gattServiceDiscoveryFailureCount == other.gattServiceDiscoveryFailureCount


  }

  /**
   * Follows the equals field order. The three Int fields are added raw, and overflow wraps without
   * error.
   */
  override fun hashCode(): Int {
    var result = uuidBeacon.hashCode()
    result = 31 * result + uuidService.hashCode()
    result = 31 * result + uuidCharDeviceId.hashCode()
    result = 31 * result + uuidCharRssiAtOneMeter.hashCode()
    result = 31 * result + scanDuration.hashCode()
    result = 31 * result + silenceDuration.hashCode()
    result = 31 * result + sanityCycleThreshold
    result = 31 * result + gattConnectionReadFailureCount
    result = 31 * result + gattServiceDiscoveryFailureCount
    return result
  }

  /**
   * Includes the private threshold, so log output shows values that have no public getter.
   */
  override fun toString(): String {
    return "BleDeviceScannerConfiguration(" +
        "uuidBeacon=$uuidBeacon" +
        ", uuidService=$uuidService" +
        ", uuidCharDeviceId=$uuidCharDeviceId" +
        ", uuidCharRssiAtOneMeter=$uuidCharRssiAtOneMeter" +
        ", scanDuration=$scanDuration" +
        ", silenceDuration=$silenceDuration" +
        ", sanityCycleThreshold=$sanityCycleThreshold" +
        ", gattConnectionReadFailureCount=$gattConnectionReadFailureCount" +
        ", gattServiceDiscoveryFailureCount=$gattServiceDiscoveryFailureCount)"
  }
}
