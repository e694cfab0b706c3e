// Stand-in for Huawei's IAP client (not the real SDK): written from the calls the store makes.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
