package com.brabevel.core.management

/**
 * Common supertype of the SDK's listeners; it declares no callbacks.
 */
interface PTRListener
