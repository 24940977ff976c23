package com.bugsnag.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Bugsnag's Client. Nothing leaves the device: a delivered event is written to the
 * log and kept in {@link #getDeliveredEvents()}.
 */
public class Client {
    private final Configuration configuration;
    private final List<OnErrorCallback> onErrorCallbacks = new ArrayList<>();
    private final List<Map<String, Object>> breadcrumbs = new ArrayList<>();
    private final List<Event> deliveredEvents = new ArrayList<>();

    Client(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public synchronized void addOnError(OnErrorCallback callback) {
        onErrorCallbacks.add(callback);
    }

    public synchronized void leaveBreadcrumb(String message, Map<String, Object> metadata, BreadcrumbType type) {
        Map<String, Object> crumb = new HashMap<>();
        crumb.put("message", message);
        crumb.put("type", type);
        crumb.put("metadata", metadata);
        breadcrumbs.add(crumb);
        while (breadcrumbs.size() > configuration.getMaxBreadcrumbs()) {
            breadcrumbs.remove(0);
        }
    }

    public void notify(Throwable exception) {
        deliver(exception, false);
    }

    void deliver(Throwable exception, boolean unhandled) {
        Event event;
        List<OnErrorCallback> callbacks;
        synchronized (this) {
            event = new Event(exception, unhandled, breadcrumbs);
            event.getDevice().setId(configuration.getUserId());
            callbacks = new ArrayList<>(onErrorCallbacks);
        }
        for (OnErrorCallback callback : callbacks) {
            if (!callback.onError(event)) {
                return;
            }
        }
        synchronized (this) {
            deliveredEvents.add(event);
        }
        Log.w("Bugsnag", "Error report", exception);
    }

    public synchronized List<Event> getDeliveredEvents() {
        return new ArrayList<>(deliveredEvents);
    }
}
