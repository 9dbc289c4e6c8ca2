package com.brabevel.core.management;

/**
 * The signed-in user's session as the native core reports it.
 */
public class UserSession {

    /**
     * Immutable: set once by the constructor and never changed.
     */
    private final String userDeviceShortIdentifier;

    public UserSession(String userDeviceShortIdentifier) {
        this.userDeviceShortIdentifier = userDeviceShortIdentifier;
    }

    public String getUserDeviceShortIdentifier() {
        return userDeviceShortIdentifier;
    }

    @Override
    public String toString() {
        return "UserSession{userDeviceShortIdentifier=" + userDeviceShortIdentifier + "}";
    }
}
