package com.brabevel.core.management;

public interface MaintenanceManager {
    /**
     * The implementation forwards both start and stop to the native core.
     */
    void start();

    void stop();
}
