package com.brabevel.core.management.models

/**
 * The environments of the content files PointrContent.zip (PROD) and PointrContent-dev/-qa/-int/-pre.zip.
 */
enum class PointrEnvironment { PROD, DEV, QA, INT, PRE }
