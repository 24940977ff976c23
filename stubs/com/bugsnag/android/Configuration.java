package com.bugsnag.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Bugsnag's Configuration: the settings a client starts with. load reads the API key
 * from the manifest meta-data "com.bugsnag.android.API_KEY" when there is one.
 */
public class Configuration {
    private final String apiKey;
    private String appVersion;
    private int maxBreadcrumbs = 25;
    private String userId;
    private String userEmail;
    private String userName;
    private final Map<String, Map<String, Object>> metadata = new HashMap<>();

    public Configuration(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Configuration load(Context context) {
        String key = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            if (data != null) {
                key = data.getString("com.bugsnag.android.API_KEY");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Configuration(key);
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getMaxBreadcrumbs() {
        return maxBreadcrumbs;
    }

    public void setMaxBreadcrumbs(int maxBreadcrumbs) {
        this.maxBreadcrumbs = maxBreadcrumbs;
    }

    public void setUser(String id, String email, String name) {
        this.userId = id;
        this.userEmail = email;
        this.userName = name;
    }

    public String getUserId() {
        return userId;
    }

    public void addMetadata(String section, String key, Object value) {
        Map<String, Object> values = metadata.get(section);
        if (values == null) {
            values = new HashMap<>();
            metadata.put(section, values);
        }
        values.put(key, value);
    }

    public Map<String, Map<String, Object>> getMetadata() {
        return metadata;
    }
}
