package com.bugsnag.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Bugsnag's Event: one error report with the breadcrumbs left before it.
 */
public class Event {
    private final Throwable originalError;
    private final boolean unhandled;
    private final Device device = new Device();
    private final List<Map<String, Object>> breadcrumbs;

    Event(Throwable originalError, boolean unhandled, List<Map<String, Object>> breadcrumbs) {
        this.originalError = originalError;
        this.unhandled = unhandled;
        this.breadcrumbs = new ArrayList<>(breadcrumbs);
    }

    public Throwable getOriginalError() {
        return originalError;
    }

    public boolean isUnhandled() {
        return unhandled;
    }

    public Device getDevice() {
        return device;
    }

    public List<Map<String, Object>> getBreadcrumbs() {
        return breadcrumbs;
    }
}
