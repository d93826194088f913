// Stand-in for the AC cloud Java SDK: the AC cloud itself, held in memory. It is not the real
// cloud: it keeps the accounts, devices and bindings that all the managers it hands out share.
package com.galbetia.service;

import com.galbetia.common.ACAccount;
import com.galbetia.common.ACConfig;
import com.galbetia.common.ACContext;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The entry to the AC cloud's services. One instance holds one in-memory cloud.
 */
public class AC {
    private final ACConfig config;
    final Map<Long, ACAccount> accounts = new LinkedHashMap<Long, ACAccount>();
    final Map<Long, Device> devices = new LinkedHashMap<Long, Device>();
    final Map<String, ShareCode> shareCodes = new LinkedHashMap<String, ShareCode>();
    final Set<String> online = new HashSet<String>();
    long lastUserId = 0;
    long lastDeviceId = 0;

    /**
     * @param config The settings this instance is built from
     */
    public AC(ACConfig config) {
        this.config = config;
    }

    /**
     * @return A new context for the managers
     */
    public ACContext newContext() {
        return new ACContext();
    }

    /**
     * @param context The context of the requests
     * @return The account manager of this cloud
     */
    public ACAccountMgr accountMgr(ACContext context) {
        return new ACAccountMgr(this);
    }

    /**
     * @param context The context of the requests
     * @return The binding manager of this cloud
     */
    public ACBindMgr bindMgr(ACContext context) {
        return new ACBindMgr(this);
    }

    /**
     * Mark a device online or offline, as the device connecting to or leaving the cloud would.
     *
     * @param subDomain  The sub domain of the device
     * @param physicalId The physical id of the device
     * @param isOnline   Whether the device is connected
     */
    public void setDeviceOnline(String subDomain, String physicalId, boolean isOnline) {
        if (isOnline) {
            online.add(key(subDomain, physicalId));
        } else {
            online.remove(key(subDomain, physicalId));
        }
    }

    static String key(String subDomain, String physicalId) {
        return subDomain + "/" + physicalId;
    }

    static class Device {
        final long id;
        final String subDomain;
        final String physicalId;
        final Set<Long> users = new LinkedHashSet<Long>();

        Device(long id, String subDomain, String physicalId) {
            this.id = id;
            this.subDomain = subDomain;
            this.physicalId = physicalId;
        }
    }

    static class ShareCode {
        final long deviceId;
        final long expiresAt;

        ShareCode(long deviceId, long expiresAt) {
            this.deviceId = deviceId;
            this.expiresAt = expiresAt;
        }
    }
}
