// Stand-in for Huawei's IAP client (not the real SDK): written from the calls the store makes.
package com.huawei.hms.iap;

import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.entity.Status;

public class IapApiException extends ApiException {
    public IapApiException(int statusCode) {
        super(new Status(statusCode, null));
    }
}
