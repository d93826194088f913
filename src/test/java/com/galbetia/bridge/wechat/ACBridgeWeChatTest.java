package com.galbetia.bridge.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galbetia.common.ACThirdPlatform;
import com.galbetia.common.ACUserDevice;
import com.galbetia.service.AC;
import com.galbetia.service.ACBindMgr;
import com.galbetia.stubs.WeChatApiStub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each use of the bridge against the AC stand-in and the WeChat stand-in, which the test starts on
 * the port that wechat.api.url names.
 */
public class ACBridgeWeChatTest {
    private static final String API = System.getProperty("wechat.api.url");
    /**
     * Passed where the bridge takes an original id, and sent as device_type when listing a
     * device's WeChat users.
     */
    private static final String GH = "gh_test";

    private WeChatApiStub wechat;
    private AC ac;
    private ACBridgeWeChat bridge;

    @Before
    public void start() throws Exception {
        // Rebuilt for every test, so WeChat bindings and the request log start empty each time.
        wechat = new WeChatApiStub(URI.create(API).getPort(), "token", "ticket", "dev1", "dev2");
        wechat.start();
        // A fresh AC per test resets accounts, devices and bindings, and restarts user and device
        // ids at 1.
        ac = new AC(new ACWeChatConfig("galbetia", 7L, "ak", "sk", "http://localhost/router", "test"));
        bridge = new ACBridgeWeChat("token", "ticket", ac);
    }

    @After
    public void stop() {
        wechat.stop();
    }

    @Test
    public void configIsHandedToTheACTheBridgeUses() throws Exception {
        ACWeChatConfig config = new ACWeChatConfig("galbetia", 7L, "ak", "sk", "http://localhost/router", "test");
        assertEquals("galbetia", config.getMajorDomain());
        assertEquals(7L, config.getDeveloperId());
        assertEquals("ak", config.getAuthAccessKey());
        assertEquals("sk", config.getAuthSecretKey());
        assertEquals("test", config.getMode());
        AC configured = new AC(config);
        // getAC is expected to hand back the very instance the bridge was built with.
        assertSame(configured, new ACBridgeWeChat("token", "ticket", configured).getAC());
    }

    @Test
    public void subscribeRegistersOrFindsTheAccount() throws Exception {
        long uid = bridge.onEventSubscribe("o1", "u1").getUid();
        // A repeated subscribe with the same openid must find the existing account, not register a
        // second one.
        assertEquals(uid, bridge.onEventSubscribe("o1", "u1").getUid());
        assertEquals(uid, ac.accountMgr(ac.newContext()).loginWithOpenId(ACThirdPlatform.WEIXIN, "o1").getUid());
    }

    @Test
    public void unsubscribeRemovesEveryBindingOnBothSides() throws Exception {
        long uid = subscribe("o1");
        bindMgr().bindDevice("sd", "dev1", "lamp", uid);
        bindMgr().bindDevice("sd", "dev2", "fan", uid);
        bridge.wxBindDevice("o1", "dev1");
        bridge.wxBindDevice("o1", "dev2");
        bridge.onEventUnsubscribe("o1", GH);
        assertTrue(bindMgr().listDevices(uid).isEmpty());
        // Unsubscribe must clear both bindings on each side: AC's list for the user and WeChat's
        // list for the openid.
        assertEquals(Collections.emptyList(), wxDevices("o1"));
    }

    @Test
    public void deviceBindEventBindsOnAC() throws Exception {
        long uid = subscribe("o1");
        bridge.wxBindDevice("o1", "dev1");
        ACUserDevice device = bridge.onDeviceEventBind("o1", "dev1", null, "lamp", "sd");
        assertEquals("dev1", device.getPhysicalId());
        assertEquals(device.getId(), bindMgr().listDevices(uid).get(0).getId());
        assertEquals(Arrays.asList("dev1"), wxDevices("o1"));
    }

    @Test
    public void deviceBindEventThatFailsDropsTheWeChatBinding() throws Exception {
        bridge.wxBindDevice("stranger", "dev1");
        // "stranger" never subscribed, so there is no AC user; the bridge returns null and must
        // also undo the WeChat binding made just before.
        assertNull(bridge.onDeviceEventBind("stranger", "dev1", null, "lamp", "sd"));
        assertEquals(Collections.emptyList(), wxDevices("stranger"));

        bindMgr().bindDevice("sd", "dev1", "lamp", subscribe("owner"));
        long uid = subscribe("o2");
        bridge.wxBindDevice("o2", "dev1");
        // dev1 is already owned by "owner", so the AC bind throws; the bridge is expected to let
        // that exception out after dropping o2's WeChat binding.
        assertThrows(Exception.class, () -> bridge.onDeviceEventBind("o2", "dev1", null, "lamp", "sd"));
        assertTrue(bindMgr().listDevices(uid).isEmpty());
        assertEquals(Collections.emptyList(), wxDevices("o2"));
    }

    @Test
    public void deviceUnbindEventUnbindsOnBothSides() throws Exception {
        long uid = subscribe("o1");
        bridge.wxBindDevice("o1", "dev1");
        bridge.onDeviceEventBind("o1", "dev1", null, "lamp", "sd");
        bridge.onDeviceEventUnbind("o1", "dev1", GH, "sd");
        assertTrue(bindMgr().listDevices(uid).isEmpty());
        assertEquals(Collections.emptyList(), wxUsers("dev1"));
    }

    @Test
    public void statusEventsReplyWithDeviceStatusAfterReconciling() throws Exception {
        bindMgr().bindDevice("sd", "dev1", "lamp", subscribe("o1"));
        ac.setDeviceOnline("sd", "dev1", true);
        assertEquals("1", deviceStatus(bridge.onDeviceEventSubscribeStatus("o1", GH, "dev1", GH)));
        // o1 was never bound on WeChat here, so this entry proves the status call reconciled
        // WeChat to AC's binding.
        assertEquals(Arrays.asList("dev1"), wxDevices("o1"));
        ac.setDeviceOnline("sd", "dev1", false);
        assertEquals("0", deviceStatus(bridge.onDeviceEventUnsubscribeStatus("o1", GH, "dev1", GH)));
        bridge.wxBindDevice("stranger", "dev1");
        // dev1 was set offline at 180, so "0" is expected here whatever the user.
        assertEquals("0", deviceStatus(bridge.onDeviceEventSubscribeStatus("stranger", GH, "dev1", GH)));
    }

    @Test
    public void statusWithoutSyncReadsACAlone() throws Exception {
        bindMgr().bindDevice("sd", "dev1", "lamp", subscribe("o1"));
        ac.setDeviceOnline("sd", "dev1", true);
        ac.setDeviceOnline("sd", "dev2", true);
        // With the trailing false, status is read from AC only, with no reconciling.
        assertEquals("1", deviceStatus(bridge.onDeviceEventSubscribeStatus("o1", GH, "dev1", GH, false)));
        // dev2 is online but was never bound on AC, and the reply still reads "0".
        assertEquals("0", deviceStatus(bridge.onDeviceEventUnsubscribeStatus("o1", GH, "dev2", GH, false)));
        // dev1 is online and bound to o1, yet a user without that binding gets "0", so the status
        // depends on the asking user.
        assertEquals("0", deviceStatus(bridge.onDeviceEventSubscribeStatus("stranger", GH, "dev1", GH, false)));
        // Stays empty because the false flag skipped reconciling.
        assertEquals(Collections.emptyList(), wxDevices("o1"));
    }

    @Test
    public void syncBindingsReconcilesTheUserAndReadsStatus() throws Exception {
        bindMgr().bindDevice("sd", "dev1", "lamp", subscribe("o1"));
        ac.setDeviceOnline("sd", "dev1", true);
        bridge.wxBindDevice("o1", "dev2");
        // o1 is bound to dev1 on AC but to dev2 on WeChat; syncing must add dev1 and drop dev2,
        // and the true result matches dev1 being online.
        assertTrue(bridge.syncBindings("o1", "dev1"));
        assertEquals(Arrays.asList("dev1"), wxDevices("o1"));
    }

    @Test
    public void syncBindingsByDeviceReconcilesItsUsers() throws Exception {
        long owner = subscribe("o1");
        long deviceId = bindMgr().bindDevice("sd", "dev1", "lamp", owner).getId();
        // o2 joins dev1 through a 60-second share code, so AC lists o1 and o2 as dev1's users.
        bindMgr().bindDeviceWithShareCode(bindMgr().getShareCode(deviceId, owner, 60), subscribe("o2"));
        bridge.wxBindDevice("o1", "dev1");
        bridge.wxBindDevice("o3", "dev1");
        bridge.syncBindingsByDevice("dev1", GH, "sd");
        // Syncing by device adds o2 and drops o3, who has no AC binding. Sets are compared because
        // the order of the openids is not fixed.
        assertEquals(new HashSet<Object>(Arrays.asList("o1", "o2")), new HashSet<Object>(wxUsers("dev1")));
    }

    @Test
    public void syncBindingsByDeviceUnknownToACDropsAllItsWeChatUsers() throws Exception {
        bridge.wxBindDevice("o1", "dev2");
        bridge.wxBindDevice("o2", "dev2");
        // dev2 was never bound on AC, so every WeChat user of it is dropped.
        bridge.syncBindingsByDevice("dev2", GH, "sd");
        assertEquals(Collections.emptyList(), wxUsers("dev2"));
    }

    @Test
    public void usersAreLookedUpBothWays() throws Exception {
        long uid = subscribe("o1");
        assertEquals(uid, bridge.getUser("o1").getUid());
        assertNull(bridge.getUser("stranger"));
        // The reverse lookup maps the AC uid back to the openid it was registered with.
        assertEquals("o1", bridge.getUserOpenId(uid));
    }

    @Test
    public void setPhoneChangesThePhoneOnAC() throws Exception {
        long uid = subscribe("o1");
        bridge.setPhone("o1", "13800000000", "123456");
        assertEquals("13800000000", ac.accountMgr(ac.newContext()).getAccountInfo(uid).getPhone());
    }

    @Test
    public void qrCodeCarriesTheSubDomainIntoTheBindEvent() throws Exception {
        long uid = subscribe("o1");
        String qrCode = bridge.getDeviceQRCode("dev1", "d1");
        // The code is WeChat's ticket, then "#", then JSON carrying the sub domain.
        assertTrue(qrCode.endsWith("#{\"sub_domain\":\"d1\"}"));
        assertFalse(qrCode.split("#")[0].equals(bridge.getDeviceQRCode("dev2", "d1").split("#")[0]));
        assertThrows(RuntimeException.class, () -> bridge.getDeviceQRCode("dev9", "d1"));

        bridge.wxBindDevice("o1", "dev1");
        bridge.onDeviceEventBind("o1", "dev1", content(qrCode), "lamp", "other");
        assertEquals("d1", bindMgr().listDevices(uid).get(0).getSubDomainName());
    }

    @Test
    public void shareQRCodeBindsASecondUser() throws Exception {
        long owner = subscribe("o1");
        long deviceId = bindMgr().bindDevice("sd", "dev1", "lamp", owner).getId();
        // The share form adds a share_code for owner, valid for 60 seconds, so the bind at 262
        // must follow within that time.
        String qrCode = bridge.getDeviceQRCode("dev1", "sd", owner, 60);
        assertTrue(JSONObject.fromObject(qrCode.split("#")[1]).getString("share_code").length() > 0);

        long guest = subscribe("o2");
        bridge.wxBindDevice("o2", "dev1");
        // The share code makes o2 a second user of the same AC device instead of failing because
        // the device is already owned.
        assertEquals(deviceId, bridge.onDeviceEventBind("o2", "dev1", content(qrCode), "lamp", "other").getId());
        assertEquals(deviceId, bindMgr().listDevices(guest).get(0).getId());
        assertEquals(Arrays.asList("dev1"), wxDevices("o2"));
    }

    @Test
    public void checkAndBindDeviceBindsAnAuthorisedDevice() throws Exception {
        long uid = subscribe("o1");
        bridge.wxBindDevice("o1", "dev1");
        bridge.checkAndBindDevice("o1", "dev1", "lamp", "sd");
        assertEquals("dev1", bindMgr().listDevices(uid).get(0).getPhysicalId());
        assertEquals(Arrays.asList("dev1"), wxDevices("o1"));
    }

    @Test
    public void checkAndBindDeviceFailures() throws Exception {
        long uid = subscribe("o1");
        // dev9 is unauthorised on WeChat, so the call fails before anything is bound on AC.
        assertThrows(RuntimeException.class, () -> bridge.checkAndBindDevice("o1", "dev9", "lamp", "sd"));
        assertTrue(bindMgr().listDevices(uid).isEmpty());

        bindMgr().bindDevice("sd", "dev2", "fan", subscribe("owner"));
        bridge.wxBindDevice("o1", "dev2");
        assertThrows(Exception.class, () -> bridge.checkAndBindDevice("o1", "dev2", "fan", "sd"));
        assertTrue(bindMgr().listDevices(uid).isEmpty());
        // After the AC bind fails on an owned device, the WeChat binding made at 283 must be
        // removed as well.
        assertEquals(Collections.emptyList(), wxDevices("o1"));
    }

    @Test
    public void wxBindAndUnbindUseTheTicket() throws Exception {
        bridge.wxBindDevice("o1", "dev1");
        assertEquals(Arrays.asList("dev1"), wxDevices("o1"));
        bridge.wxUnbindDevice("o1", "dev1");
        assertEquals(Collections.emptyList(), wxDevices("o1"));
        // The middle entry is this test's own query. The bind and unbind with the valid ticket
        // must succeed without any compel_ call.
        assertEquals(Arrays.asList("/device/bind", "/device/get_bind_device", "/device/unbind"),
                wechat.requests().subList(0, 3));
    }

    @Test
    public void wxBindAndUnbindFallBackToTheForcedCall() throws Exception {
        bridge.setJsTicket("stale");
        bridge.wxBindDevice("o1", "dev1");
        assertTrue(wechat.requests().contains("/device/compel_bind"));
        assertEquals(Arrays.asList("dev1"), wxDevices("o1"));
        // compel_bind still refuses an unauthorised device, and that failure must surface.
        assertThrows(RuntimeException.class, () -> bridge.wxBindDevice("o1", "dev9"));
        // Unbinding a pair that was never bound is expected to finish without throwing.
        bridge.wxUnbindDevice("o1", "dev9");
    }

    @Test
    public void tokenAndTicketAreReplacedAtRunTime() throws Exception {
        bridge = new ACBridgeWeChat("wrong", "stale", ac);
        assertThrows(RuntimeException.class, () -> bridge.wxBindDevice("o1", "dev1"));
        bridge.setAccessToken("token");
        bridge.setJsTicket("ticket");
        wechat.requests().clear();
        bridge.wxBindDevice("o1", "dev1");
        // With both values fixed, one plain bind suffices and no compel_ fallback is made.
        assertEquals(Arrays.asList("/device/bind"), wechat.requests());
        assertEquals(Arrays.asList("dev1"), wxDevices("o1"));
    }

    private long subscribe(String openId) throws Exception {
        return bridge.onEventSubscribe(openId, null).getUid();
    }

    private ACBindMgr bindMgr() {
        // Each manager is new, but all of them read the same AC state.
        return ac.bindMgr(ac.newContext());
    }

    /** The bind event's content for a QR code: Base64 of the JSON after '#'. */
    private static String content(String qrCode) {
        // The bind event takes the JSON after '#' as Base64, as the QR code scan would deliver it.
        return Base64.getEncoder().encodeToString(qrCode.split("#")[1].getBytes());
    }

    private static String deviceStatus(String xml) throws Exception {
        InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        // Takes the text of the first DeviceStatus element in the bridge's XML reply.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("DeviceStatus").item(0).getTextContent();
    }

    private static List<?> wxDevices(String openId) throws Exception {
        // The call must already contain '?', because wx() appends "&access_token=...".
        return wx("get_bind_device?openid=" + openId).getJSONArray("device_list");
    }

    private static List<?> wxUsers(String deviceId) throws Exception {
        return wx("get_openid?device_type=" + GH + "&device_id=" + deviceId).getJSONArray("open_id");
    }

    private static JSONObject wx(String call) throws Exception {
        try (Scanner in = new Scanner(new URL(API + "/device/" + call + "&access_token=token").openStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response body as one token.
            return JSONObject.fromObject(in.useDelimiter("\\A").next());
        }
    }
}
