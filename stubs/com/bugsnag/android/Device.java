package com.bugsnag.android;

/**
 * Stand-in for Bugsnag's Device: the device section of an event.
 */
public class Device {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
