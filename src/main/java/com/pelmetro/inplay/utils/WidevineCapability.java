/*
 * Holds the two results of ProvisionUtil.provisioning(): whether MediaDrm accepts the Widevine
 * scheme and whether provisioning succeeded; both can be changed through setters.
 */
package com.pelmetro.inplay.utils;

public class WidevineCapability {
    boolean isSupported, isProvisioned;

    public WidevineCapability(boolean supported, boolean provisioned) {
        this.isSupported = supported;
        this.isProvisioned = provisioned;
    }

    public boolean isSupported() {
        return isSupported;
    }

    public boolean isProvisioned() {
        return isProvisioned;
    }

    public void setSupported(boolean supported) {
        this.isSupported = supported;
    }

    public void setProvisioned(boolean provisioned) {
        this.isProvisioned = provisioned;
    }
}
