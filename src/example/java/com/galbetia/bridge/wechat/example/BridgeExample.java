package com.galbetia.bridge.wechat.example;

import com.galbetia.bridge.wechat.ACBridgeWeChat;
import com.galbetia.bridge.wechat.ACWeChatConfig;
import com.galbetia.common.ACAccount;
import com.galbetia.common.ACUserDevice;
import com.galbetia.service.AC;

/**
 * What the server of a WeChat official account does with the bridge: one user subscribes, binds a
 * device, asks for its status and QR code, then unsubscribes. Run it against the WeChat stand-in.
 */
public class BridgeExample {

    /**
     * @param args The access token and ticket the WeChat stand-in was started with, then the id of
     *             a device it has authorised
     */
    public static void main(String[] args) throws Exception {
        String accessToken = args.length > 0 ? args[0] : "token";
        String jsTicket = args.length > 1 ? args[1] : "ticket";
        String deviceId = args.length > 2 ? args[2] : "device-1";
        String openId = "example-openid";
        String originalId = "gh_example";
        String subDomain = "lamps";

        ACWeChatConfig config = new ACWeChatConfig("galbetia", 1L, "access-key", "secret-key",
                "http://localhost/router", "test");
        AC ac = new AC(config);
        ACBridgeWeChat bridge = new ACBridgeWeChat(accessToken, jsTicket, ac);
        ac.setDeviceOnline(subDomain, deviceId, true);

        ACAccount account = bridge.onEventSubscribe(openId, "example-unionid");
        System.out.println("AC user id: " + account.getUid());

        bridge.wxBindDevice(openId, deviceId);
        ACUserDevice device = bridge.onDeviceEventBind(openId, deviceId, "", "Desk lamp", subDomain);
        System.out.println("Bound device: " + device.getPhysicalId() + " (AC id " + device.getId() + ")");

        System.out.println("Status reply: " + bridge.onDeviceEventSubscribeStatus(openId, originalId, deviceId, originalId));
        System.out.println("QR ticket: " + bridge.getDeviceQRCode(deviceId, subDomain));

        bridge.onEventUnsubscribe(openId, originalId);
        System.out.println("Bound on AC afterwards: "
                + ac.bindMgr(ac.newContext()).listDevices(account.getUid()).size() + " device(s)");
    }
}
