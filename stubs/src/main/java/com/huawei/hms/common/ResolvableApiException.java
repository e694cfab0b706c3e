// Stand-in for Huawei's IAP client (not the real SDK): written from the calls the store makes.
package com.huawei.hms.common;

import android.app.Activity;
import android.content.IntentSender;
import com.huawei.hms.iap.entity.Status;

/** A failure that a screen of Huawei's can resolve: its status has the Intent of that screen. */
public class ResolvableApiException extends ApiException {
    public ResolvableApiException(Status status) {
        super(status);
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        getStatus().startResolutionForResult(activity, requestCode);
    }
}
