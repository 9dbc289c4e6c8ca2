package com.brabevel.core.configuration

/**
 * Built by the native core: the global configuration, or one facility's configuration, where
 * facilityConfiguration holds that facility's corners (null in the global one).
 */
class Configuration(
    val sdkConfiguration: SdkConfiguration,
    val positionManagerConfiguration: PositionManagerConfiguration,
    val interactionManagerConfiguration: InteractionManagerConfiguration,
    val geofenceManagerConfiguration: GeofenceManagerConfiguration,
    val facilityConfiguration: FacilityConfiguration?
)
