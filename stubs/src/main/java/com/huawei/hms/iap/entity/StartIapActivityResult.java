// Stand-in for Huawei's IAP client (not the real SDK): written from the calls the store makes.
package com.huawei.hms.iap.entity;

import android.content.Context;
import android.content.Intent;

public class StartIapActivityResult {
    private final Intent page;

    public StartIapActivityResult(Intent page) {
        this.page = page;
    }

    /** Opens the page of Huawei's that the request named. */
    public void startActivity(Context context) {
        context.startActivity(page);
    }
}
