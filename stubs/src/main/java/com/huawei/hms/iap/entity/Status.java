// Stand-in for Huawei's IAP client (not the real SDK): written from the calls the store makes.
package com.huawei.hms.iap.entity;

import android.app.Activity;
import android.content.Intent;

public class Status {
    private final int statusCode;
    private final Intent resolution;

    /** resolution is the Intent of the screen that resolves this status, or null. */
    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(resolution, requestCode);
    }
}
