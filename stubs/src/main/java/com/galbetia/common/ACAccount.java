// Stand-in for the AC cloud Java SDK: an AC user account.
package com.galbetia.common;

/**
 * An AC user account, known on one third party platform by its open id.
 */
public class ACAccount {
    private final long uid;
    private final ACThirdPlatform platform;
    private final String openId;
    private String phone;

    public ACAccount(long uid, ACThirdPlatform platform, String openId) {
        this.uid = uid;
        this.platform = platform;
        this.openId = openId;
    }

    /**
     * @return The AC user id
     */
    public long getUid() {
        return uid;
    }

    /**
     * @param platform The third party platform
     * @return The open id of the account on that platform, or null if it has none there
     */
    public String getOpenId(ACThirdPlatform platform) {
        return platform == this.platform ? openId : null;
    }

    /**
     * @return The phone number, or null if none was set
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
