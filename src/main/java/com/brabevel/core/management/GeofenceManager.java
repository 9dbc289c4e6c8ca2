package com.brabevel.core.management;

public interface GeofenceManager {
}
