package com.brabevel.core.management.models

/**
 * At most one key per environment; an environment may have none.
 */
class LicenseKeyMap(val licenseKeyMap: Map<PointrEnvironment, String>)
