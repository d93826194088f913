// Stand-in for the AC cloud Java SDK: the third party platforms an account can be known on.
package com.galbetia.common;

/**
 * Third party platforms whose open ids identify AC accounts.
 */
public enum ACThirdPlatform {
    WEIXIN
}
