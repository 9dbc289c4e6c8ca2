package com.brabevel

/**
 * Adds no members, so every AdvertiserListener is an AdvertiserFunction over the same T.
 */
interface AdvertiserListener<T> : AdvertiserFunction<T>
