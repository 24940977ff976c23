package com.bugsnag.android;

/**
 * Stand-in for Bugsnag's OnErrorCallback: runs before an event is delivered; returning false
 * drops the event.
 */
public interface OnErrorCallback {
    boolean onError(Event event);
}
