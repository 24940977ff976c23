package com.bugsnag.android;

/**
 * Stand-in for Bugsnag's BreadcrumbType (com.bugsnag:bugsnag-android, not served here): the kinds
 * of breadcrumb the app leaves.
 */
public enum BreadcrumbType {
    ERROR, LOG, MANUAL, NAVIGATION, PROCESS, REQUEST, STATE, USER
}
