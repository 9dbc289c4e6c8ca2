/*
 * Holds the advertiser's beacon, service and characteristic identifiers, its advertise and silence
 * durations and a sanity threshold as a fixed value object. Only uuidBeacon and the two durations
 * can be read from outside. equals, hashCode and toString all cover all six constructor values.
 */
package com.brabevel

class BleDeviceAdvertiserConfiguration(
  val uuidBeacon: String,
  uuidService: String,
  uuidCharDeviceId: String,
  advertiseDuration: Float,
  silenceDuration: Float,
  sanityCheckThreshold: Int
) {

  /**
   * Private, so this value, the characteristic identifier and the threshold are visible only
   * through equals, hashCode and toString.
   */
  private val uuidService = uuidService

  private val uuidCharDeviceId = uuidCharDeviceId

  val advertiseDuration: Float = advertiseDuration

  val silenceDuration: Float = silenceDuration

  private val sanityCheckThreshold: Int = sanityCheckThreshold

  override fun equals(other: Any?): Boolean {
    // Floats are compared with compareTo rather than ==, so two NaN durations count as equal and
    // 0.0f differs from -0.0f, which agrees with Float.hashCode below.
    return if (this === other) true else other is BleDeviceAdvertiserConfiguration &&
        uuidBeacon == other.uuidBeacon &&
        uuidService == other.uuidService &&
        uuidCharDeviceId == other.uuidCharDeviceId &&
        advertiseDuration.compareTo(other.advertiseDuration) == 0 &&
        silenceDuration.compareTo(other.silenceDuration) == 0 &&
        sanityCheckThreshold == other.sanityCheckThreshold
  }

  override fun hashCode(): Int {
    // Fields are folded in the same order as equals, using the multiply-by-31 step. Int overflow
    // simply wraps, and the threshold is added as its raw value.
    var result = uuidBeacon.hashCode()
    result = 31 * result + uuidService.hashCode()
    result = 31 * result + uuidCharDeviceId.hashCode()
    result = 31 * result + advertiseDuration.hashCode()
    result = 31 * result + silenceDuration.hashCode()
    result = 31 * result + sanityCheckThreshold
    return result
  }

  override fun toString(): String {
    return "BleDeviceAdvertiserConfiguration(" +
        "uuidBeacon=$uuidBeacon" +
        ", uuidService=$uuidService" +
        ", uuidCharDeviceId=$uuidCharDeviceId" +
        ", advertiseDuration=$advertiseDuration" +
        ", silenceDuration=$silenceDuration" +
        ", sanityCheckThreshold=$sanityCheckThreshold" +
        ")"
  }
}
