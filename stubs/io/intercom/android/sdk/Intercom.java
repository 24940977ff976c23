package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

/**
 * Stand-in for the Intercom support-chat SDK (io.intercom.android:intercom-sdk, not served here).
 * No chat is shown and nothing leaves the device: the client keeps the registered user and the
 * launcher's visibility.
 */
public final class Intercom {
    public enum Visibility { VISIBLE, GONE }

    private static Intercom client;

    private final String apiKey;
    private final String appId;
    private Visibility launcherVisibility = Visibility.GONE;
    private Registration registration;
    private String userHash;

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
    }

    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        }
        return client;
    }

    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    public void setLauncherVisibility(Visibility visibility) {
        launcherVisibility = visibility;
    }

    public Visibility getLauncherVisibility() {
        return launcherVisibility;
    }

    public void registerIdentifiedUser(Registration registration) {
        this.registration = registration;
    }

    /**
     * This is not part of the Intercom API; this stub adds it so callers can read back the
     * identity that registerIdentifiedUser stored.
     */
    public Registration getRegistration() {
        return registration;
    }
}
