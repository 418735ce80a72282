/*
 * Stand-in for the ad SDK's client metadata: the OS version from Build, and a device id of the
 * form "kind:id" made once a run.
 */
package com.mopub.common;

import android.os.Build;

import java.util.UUID;

public class ClientMetadata {
    private static ClientMetadata instance;

    private final String deviceId = "uuid:" + UUID.randomUUID();

    public static synchronized ClientMetadata getInstance() {
        if (instance == null) {
            instance = new ClientMetadata();
        }
        return instance;
    }

    public String getDeviceOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
