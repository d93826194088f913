// Stand-in for the AC cloud Java SDK: a user as bound to a device.
package com.galbetia.common;

/**
 * A user bound to a device.
 */
public class ACDeviceUser {
    private final long id;

    public ACDeviceUser(long id) {
        this.id = id;
    }

    /**
     * @return The AC user id
     */
    public long getId() {
        return id;
    }
}
