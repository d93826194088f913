// Stand-in for the AC cloud Java SDK: the account manager, working on the in-memory AC cloud.
package com.galbetia.service;

import com.galbetia.common.ACAccount;
import com.galbetia.common.ACThirdPlatform;

/**
 * Accounts of the AC cloud, known by their third party open ids.
 */
public class ACAccountMgr {
    private final AC ac;

    ACAccountMgr(AC ac) {
        this.ac = ac;
    }

    /**
     * Register an account for an open id, or find the one it already has.
     *
     * @param platform The platform of the open id
     * @param openId   The open id of the user
     * @param unionId  The union id of the user
     * @return The new or existing account
     */
    public ACAccount registerWithOpenId(ACThirdPlatform platform, String openId, String unionId) throws Exception {
        ACAccount account = loginWithOpenId(platform, openId);
        if (account == null) {
            account = new ACAccount(++ac.lastUserId, platform, openId);
            ac.accounts.put(account.getUid(), account);
        }
        return account;
    }

    /**
     * @param platform The platform of the open id
     * @param openId   The open id of the user
     * @return The account of the open id, or null if none has it
     */
    public ACAccount loginWithOpenId(ACThirdPlatform platform, String openId) throws Exception {
        for (ACAccount account : ac.accounts.values()) {
            if (openId != null && openId.equals(account.getOpenId(platform))) {
                return account;
            }
        }
        return null;
    }

    /**
     * @param userId The AC user id
     * @return The account
     * @throws Exception If no account has that id
     */
    public ACAccount getAccountInfo(long userId) throws Exception {
        ACAccount account = ac.accounts.get(userId);
        if (account == null) {
            throw new Exception("account not exist: " + userId);
        }
        return account;
    }

    /**
     * Change the phone number of an account.
     *
     * @param userId     The AC user id
     * @param phone      The new phone number
     * @param verifyCode The verify code sent to the phone
     * @param password   The password of the account
     * @throws Exception If the account is unknown, or the phone or verify code is empty
     */
    public void changePhone(long userId, String phone, String verifyCode, String password) throws Exception {
        ACAccount account = getAccountInfo(userId);
        if (phone == null || phone.isEmpty()) {
            throw new Exception("phone is empty");
        }
        if (verifyCode == null || verifyCode.isEmpty()) {
            throw new Exception("verify code is empty");
        }
        account.setPhone(phone);
    }
}
