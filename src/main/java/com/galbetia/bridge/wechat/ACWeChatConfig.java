/*
 * Holds settings fixed at construction: the constructor stores a domain, a developer id, a key
 * pair and a mode string, and the getters return them unchanged, with no setters in this class.
 */
package com.galbetia.bridge.wechat;

import com.galbetia.common.ACConfig;

public class ACWeChatConfig extends ACConfig {
    private long developerId;
    private String majorDomain;
    private String accessKey;
    private String secretKey;
    private String runtimeMode;

    public ACWeChatConfig(String majorDomain, long developerId, String accessKey, String secretKey, String routerUrl, String mode) {
        this.majorDomain = majorDomain;
        this.developerId = developerId;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.runtimeMode = mode;
        // The router URL has no field here; it is handed to the inherited ACConfig setter instead.
        this.setRouterAddr(routerUrl);
    }

    public long getDeveloperId() {
        return developerId;
    }

    public String getMajorDomain() {
        return majorDomain;
    }

    public String getAuthAccessKey() {
        return accessKey;
    }

    public String getAuthSecretKey() {
        return secretKey;
    }

    public String getMode() {
        return runtimeMode;
    }
}
