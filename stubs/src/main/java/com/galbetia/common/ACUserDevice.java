// Stand-in for the AC cloud Java SDK: a device as bound to a user.
package com.galbetia.common;

/**
 * A device bound to a user.
 */
public class ACUserDevice {
    private final long id;
    private final String physicalId;
    private final String subDomainName;

    public ACUserDevice(long id, String physicalId, String subDomainName) {
        this.id = id;
        this.physicalId = physicalId;
        this.subDomainName = subDomainName;
    }

    /**
     * @return The AC logical id of the device
     */
    public long getId() {
        return id;
    }

    /**
     * @return The physical id of the device
     */
    public String getPhysicalId() {
        return physicalId;
    }

    /**
     * @return The sub domain the device belongs to
     */
    public String getSubDomainName() {
        return subDomainName;
    }
}
