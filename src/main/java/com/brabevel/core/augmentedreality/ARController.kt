package com.brabevel.core.augmentedreality

/**
 * Declares no members.
 */
interface ARController
