// Stand-in for the AC cloud Java SDK: the settings an AC instance is built from.
package com.galbetia.common;

/**
 * The base of the settings an {@code AC} instance is built from. Only the router address is kept
 * here; subclasses such as ACWeChatConfig hold the rest.
 */
public class ACConfig {
    private String routerAddr;

    /**
     * Set the address of the AC cloud router.
     *
     * @param routerAddr The router address
     */
    public void setRouterAddr(String routerAddr) {
        this.routerAddr = routerAddr;
    }
}
