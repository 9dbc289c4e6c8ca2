package com.brabevel

/**
 * Declares no members.
 */
interface Marker
