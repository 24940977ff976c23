package com.bugsnag.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for Bugsnag's static entry point (com.bugsnag:bugsnag-android, not served here). Like
 * the real one, every call but start throws IllegalStateException until start has run.
 */
public final class Bugsnag {
    private static Client client;

    private Bugsnag() {
    }

    public static synchronized Client start(Context context, Configuration config) {
        if (client == null) {
            client = new Client(config);
        }
        return client;
    }

    public static synchronized Client getClient() {
        if (client == null) {
            throw new IllegalStateException("You must call Bugsnag.start before any other Bugsnag methods");
        }
        return client;
    }

    public static void addOnError(OnErrorCallback onError) {
        getClient().addOnError(onError);
    }

    public static void notify(Throwable exception) {
        getClient().notify(exception);
    }

    public static void leaveBreadcrumb(String message, Map<String, Object> metadata, BreadcrumbType type) {
        getClient().leaveBreadcrumb(message, metadata, type);
    }
}
