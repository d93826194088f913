// Stand-in for the AC cloud Java SDK: the binding manager, working on the in-memory AC cloud.
package com.galbetia.service;

import com.galbetia.common.ACDeviceUser;
import com.galbetia.common.ACUserDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Devices of the AC cloud and the users bound to them. The first user to bind a device owns it;
 * others join through a share code while it has users.
 */
public class ACBindMgr {
    private final AC ac;

    ACBindMgr(AC ac) {
        this.ac = ac;
    }

    /**
     * Bind a device to a user, creating the device on its first bind.
     *
     * @param subDomain  The sub domain of the device
     * @param physicalId The physical id of the device
     * @param name       The name of the device
     * @param userId     The AC user id
     * @return The bound device
     * @throws Exception If another user owns the device
     */
    public ACUserDevice bindDevice(String subDomain, String physicalId, String name, long userId) throws Exception {
        AC.Device device = find(subDomain, physicalId);
        if (device == null) {
            device = new AC.Device(++ac.lastDeviceId, subDomain, physicalId);
            ac.devices.put(device.id, device);
        } else if (!device.users.isEmpty() && !device.users.contains(userId)) {
            throw new Exception("device " + physicalId + " is bound by another user");
        }
        device.users.add(userId);
        return toUserDevice(device);
    }

    /**
     * Bind a user to the device of a share code.
     *
     * @param shareCode The share code
     * @param userId    The AC user id
     * @return The bound device
     * @throws Exception If the code is unknown or expired
     */
    public ACUserDevice bindDeviceWithShareCode(String shareCode, long userId) throws Exception {
        AC.ShareCode code = ac.shareCodes.get(shareCode);
        if (code == null) {
            throw new Exception("share code not exist: " + shareCode);
        }
        if (System.currentTimeMillis() > code.expiresAt) {
            throw new Exception("share code expired: " + shareCode);
        }
        AC.Device device = get(code.deviceId);
        device.users.add(userId);
        return toUserDevice(device);
    }

    /**
     * Remove the binding of a user to a device.
     *
     * @param subDomain The sub domain of the device
     * @param deviceId  The AC logical id of the device
     * @param userId    The AC user id
     * @throws Exception If the device is unknown
     */
    public void unbindDevice(String subDomain, long deviceId, long userId) throws Exception {
        get(deviceId).users.remove(userId);
    }

    /**
     * @param subDomain  The sub domain of the device
     * @param physicalId The physical id of the device
     * @return The AC logical id of the device
     * @throws Exception "device not exist" if the device is unknown
     */
    public long getDeviceId(String subDomain, String physicalId) throws Exception {
        AC.Device device = find(subDomain, physicalId);
        if (device == null) {
            throw new Exception("device not exist: " + AC.key(subDomain, physicalId));
        }
        return device.id;
    }

    /**
     * @param userId The AC user id
     * @return The devices bound to the user
     */
    public List<ACUserDevice> listDevices(long userId) throws Exception {
        List<ACUserDevice> list = new ArrayList<ACUserDevice>();
        for (AC.Device device : ac.devices.values()) {
            if (device.users.contains(userId)) {
                list.add(toUserDevice(device));
            }
        }
        return list;
    }

    /**
     * @param deviceId The AC logical id of the device
     * @return The users bound to the device
     * @throws Exception If the device is unknown
     */
    public List<ACDeviceUser> listUsers(long deviceId) throws Exception {
        List<ACDeviceUser> list = new ArrayList<ACDeviceUser>();
        for (long userId : get(deviceId).users) {
            list.add(new ACDeviceUser(userId));
        }
        return list;
    }

    /**
     * @param deviceId The AC logical id of the device
     * @return Whether the device is connected to the cloud
     * @throws Exception If the device is unknown
     */
    public boolean isDeviceOnline(long deviceId) throws Exception {
        AC.Device device = get(deviceId);
        return ac.online.contains(AC.key(device.subDomain, device.physicalId));
    }

    /**
     * Make a share code through which another user can bind the device.
     *
     * @param deviceId The AC logical id of the device
     * @param userId   The AC user id of a user bound to the device
     * @param timeout  How long the code is valid, in seconds
     * @return The share code
     * @throws Exception If the device is unknown or the user is not bound to it
     */
    public String getShareCode(long deviceId, long userId, long timeout) throws Exception {
        if (!get(deviceId).users.contains(userId)) {
            throw new Exception("user " + userId + " is not bound to device " + deviceId);
        }
        String shareCode = UUID.randomUUID().toString();
        ac.shareCodes.put(shareCode, new AC.ShareCode(deviceId, System.currentTimeMillis() + timeout * 1000));
        return shareCode;
    }

    private AC.Device find(String subDomain, String physicalId) {
        String key = AC.key(subDomain, physicalId);
        for (AC.Device device : ac.devices.values()) {
            if (key.equals(AC.key(device.subDomain, device.physicalId))) {
                return device;
            }
        }
        return null;
    }

    private AC.Device get(long deviceId) throws Exception {
        AC.Device device = ac.devices.get(deviceId);
        if (device == null) {
            throw new Exception("device not exist: " + deviceId);
        }
        return device;
    }

    private ACUserDevice toUserDevice(AC.Device device) {
        return new ACUserDevice(device.id, device.physicalId, device.subDomain);
    }
}
