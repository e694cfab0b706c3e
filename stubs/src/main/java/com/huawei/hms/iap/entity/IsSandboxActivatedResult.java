// Stand-in for Huawei's IAP client (not the real SDK): written from the calls the store makes.
package com.huawei.hms.iap.entity;

public class IsSandboxActivatedResult {
    private final boolean sandboxUser;

    public IsSandboxActivatedResult(boolean sandboxUser) {
        this.sandboxUser = sandboxUser;
    }

    public boolean isSandboxUser() {
        return sandboxUser;
    }
}
