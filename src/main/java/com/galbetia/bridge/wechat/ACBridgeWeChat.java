package com.galbetia.bridge.wechat;

import com.galbetia.common.ACAccount;
import com.galbetia.common.ACDeviceUser;
import com.galbetia.common.ACThirdPlatform;
import com.galbetia.common.ACUserDevice;
import com.galbetia.service.AC;
import com.galbetia.service.ACAccountMgr;
import com.galbetia.service.ACBindMgr;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.ListIterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.io.RuntimeIOException;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the class for user to access AC's services for device bridging with WeChat. You need to provide valid 
 * AccessToken and Ticket obtained by WeChat related APIs, and an AC class instance, then you can use this class to do 
 * access, control and data transfer for AC service.
 * 
 * <p>
 * When calling APIs of this class, there are some concepts you may need to know:
 * <ul>
 * <li> <b>AccessToken</b>:Access Token is what WeChat used to authentication the WeChat developer, which is key for
 * AC to call WeChat APIs.</li>
 * <li><b>Ticket</b>:Ticket is what WeChat used to authentication the third party platform.</li>
 * <li><b>OpenID</b>:OpenID is {@link String} type which is used by WeChat to identify a User within a WeChat 
 * Service Provider.</li>
 * <li><b>SubDomainName</b>:SubDomainName is used by AC to identify a third party platform.</li>
 * <li><b>PhysicalID</b>:PhysicalID is the unique ID within one identical device producer, you can take it as the SN, 
 * and the SN allocation is out of AC's work scope.</li>
 * <li><b>DeviceId</b>:AC defined and allocated id, DeviceId is unique in AC System, it is logical, can be got from AC
 * API.</li>
 * <li><b>DeviceType</b>:DeviceType is used to identify the device type, it is varied for different device vendors, 
 * and allocated by WeChat or the vendor.</li>
 * </ul>
 * </p>
 */

public class ACBridgeWeChat {
    
    /**
     * No argument is checked. The token and ticket can be replaced later through the setters, and
     * every WeChat request reads the current values.
     */
    public ACBridgeWeChat(String accessToken, String jsTicket, AC ac) {
        this.accessToken = accessToken;
        this.jsTicket = jsTicket;
        this.ac = ac;
    }
    
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
    
    public String getAccessToken() {
        return this.accessToken;
    }
    
    public void setJsTicket(String jsTicket) {
        this.jsTicket = jsTicket;
    }
    
    public String getJsTicket() {
        return this.jsTicket;
    }
    
    public AC getAC() {
        return this.ac;
    }

    /**
     * Handle the event that user subscribes a wechat official account.
     * 
     * @param fromUserName The openId of wechat user
     * @param unionId      The unionId of wechat user
     * @return ACAccount   The AC account of the wechat user
     * @throws Exception   Wechat bridge excepction
     */
    public ACAccount onEventSubscribe(String fromUserName, String unionId) throws Exception {
        ACAccountMgr accountMgr = ac.accountMgr(ac.newContext());
        return accountMgr.registerWithOpenId(ACThirdPlatform.WEIXIN,fromUserName, unionId);
    }

    /**
     * Handle the event that user unsubscribes a wechat official account.
     *
     * @param fromUserName The openId of wechat user
     * @param toUserName   The wechat original id
     * @throws Exception   Wechat bridge excepction
     */
    public void onEventUnsubscribe(String fromUserName, String toUserName) throws Exception {
        ACAccount user = getUser(fromUserName);
        // Callers treat a null account as an unknown WeChat user, who has nothing to unbind.
        if (user == null) {
            return;
        }

        ACBindMgr bindMgr = ac.bindMgr(ac.newContext());
        List<ACUserDevice> devices = bindMgr.listDevices(user.getUid());
        ListIterator<ACUserDevice> itor = devices.listIterator();
        // Every AC binding of the user is removed. Each device's WeChat user list is then
        // reconciled against AC, which no longer lists this user.
        while (itor.hasNext()) {
            ACUserDevice dev = itor.next();
            bindMgr.unbindDevice(dev.getSubDomainName(), dev.getId(), user.getUid());
            
            // update bound WeChat user list on WeChat IoT platform
            syncBindingsByDevice(dev.getPhysicalId(), toUserName, dev.getSubDomainName());
        }
    }

    /**
     * Handle when the user choose the device in the wechat client.
     * 
     * <p>Call AC API to bind the device with the user's account.</p>
     *
     * @param fromUserName   The openId of wechat user
     * @param deviceId       The device id provided by wechat platform
     * @param content        The customized information provided by wechat platform
     * @param deviceName     The name of the device
     * @param subDomain      The customer domain name
     * @return ACUserDevice  The bound device to the user
     * @throws Exception     Wechat bridge excepction
     */
    public ACUserDevice onDeviceEventBind(String fromUserName, String deviceId, String content,
                                                     String deviceName, String subDomain)
                                                    throws Exception {
        // device stays null until a bind succeeds, and the finally block relies on that.
        ACUserDevice device = null;
        try {
            ACAccount user = getUser(fromUserName);
            if (user == null) {
                return null;
            }
            
            // An empty shareCode selects the plain bind below.
            String shareCode = "";
            if (content != null && !content.isEmpty()) {
                // The content is Base64 of a JSON object, and both keys are optional. For example,
                // a decoded {"sub_domain":"d1","share_code":"s9"} replaces subDomain with "d1" and
                // takes the share-code path. Malformed Base64 or JSON throws, and through the
                // finally block the device is then unbound on WeChat.
                String decodedContent = new String(Base64.getDecoder().decode(content));
                JSONObject obj = JSONObject.fromObject(decodedContent);

                if (obj.containsKey("sub_domain")) {
                    subDomain = obj.getString("sub_domain");
                }
                if (obj.containsKey("share_code")) {
	                shareCode = obj.getString("share_code");
	            }
            }
            
            ACBindMgr bindMgr = ac.bindMgr(ac.newContext());
            if (!shareCode.isEmpty()) {
	            device = bindMgr.bindDeviceWithShareCode(shareCode, user.getUid());
	            if (device != null) {
	                // A share-code bind only goes through AC, so the user's whole device list is
	                // reconciled with WeChat afterwards. The empty physical id matches no device,
	                // so the returned status is false and is ignored.
	                syncBindings(fromUserName, "");
	            }
	        } else {
	            // The plain bind passes the WeChat device id as AC's physical id. No
	            // reconciliation with WeChat follows on this path.
	            device = bindMgr.bindDevice(subDomain, deviceId, deviceName, user.getUid());
	        }
        } catch (Exception e) {
            logger.warn("Error in binding device["+deviceId+"]: "+e.getMessage());
            throw e;
        } finally {
            if (device == null) {
                // This runs on every exit that leaves device null: an unknown user, a bind that
                // returned null, or any exception. The WeChat-side binding is then dropped, so
                // WeChat does not keep a device that AC never bound.
                wxUnbindDevice(fromUserName, deviceId);
            }
        }
        
        return device;
    }

    /**
     * Handle when the user unbind device in the wechat client.
     * 
     * <p>Call AC API to unbind the device with the user.</p>
     *
     * @param fromUserName   The openId of wechat user
     * @param deviceId       The device id provided by wechat platform
     * @param deviceType     The type of the device
     * @param subDomain      The customer domain name
     * @throws Exception     Wechat bridge excepction
     */
    public void onDeviceEventUnbind(String fromUserName, String deviceId,
                                                       String deviceType, String subDomain)
                                                      throws Exception {
        ACAccount user = getUser(fromUserName);
        if (user == null) {
            return;
        }
        
        ACBindMgr bindMgr = ac.bindMgr(ac.newContext());
        // The WeChat device id serves as the AC physical id for the logical id lookup. AC is
        // unbound first, so the reconciliation that follows sees the new state.
        long logicalId = bindMgr.getDeviceId(subDomain, deviceId);
        bindMgr.unbindDevice(subDomain, logicalId, user.getUid());
        
        // update bound WeChat user list on WeChat IoT platform
        syncBindingsByDevice(deviceId, deviceType, subDomain);
    }

    /**
     * Get device status.
     *
     * @param fromUserName   The openId of wechat user
     * @param toUserName     The wechat original id
     * @param deviceId       The device id provided by wechat platform
     * @param deviceType     The type of the device
     * @return The device status included in the XML string
     */
    public String onDeviceEventSubscribeStatus(String fromUserName, String toUserName,
                                            String deviceId, String deviceType) 
                                                    throws Exception {
        return onDeviceEventSubscribeStatus(fromUserName, toUserName, deviceId, deviceType, true);
    }

    /**
     * Get device status.
     *
     * @param fromUserName   The openId of wechat user
     * @param toUserName     The wechat original id
     * @param deviceId       The device id provided by wechat platform
     * @param deviceType     The type of the device
     * @param doSync			 Set as true if going through WeChat binding list access
     * @return The device status included in the XML string
     */
    public String onDeviceEventSubscribeStatus(String fromUserName, String toUserName, String deviceId, 
                                            String deviceType, boolean doSync) throws Exception {
        boolean isOnline = false;

        // With doSync false, only AC's online flag is read. With doSync true, the user's bindings
        // are also reconciled with WeChat before the reply is built.
        if (!doSync) {
            ACAccount user = getUser(fromUserName);
            ACBindMgr bindMgr = ac.bindMgr(ac.newContext());
            // A user unknown to AC has no devices, so the status stays 0.
            List<ACUserDevice> devices = user == null ? new ArrayList<ACUserDevice>() : bindMgr.listDevices(user.getUid());
            ListIterator<ACUserDevice> itor = devices.listIterator();
            while (itor.hasNext()) {
                ACUserDevice dev = itor.next(); 
                // The physical id must match exactly. If the user has no such device, the status
                // stays 0.
                if (deviceId.compareTo(dev.getPhysicalId()) == 0) {
                    isOnline = bindMgr.isDeviceOnline(dev.getId());
                    break;
                }
            }
        } else {
            // synchronize bindings both on AC cloud and WeChat cloud
            isOnline = syncBindings(fromUserName, deviceId);
        }

        String resp = "<xml>";
        resp += "<ToUserName><![CDATA["+fromUserName+"]]></ToUserName>";
        resp += "<FromUserName><![CDATA["+toUserName+"]]></FromUserName>";
        // CreateTime is in whole seconds; for example, 1700000000123 ms gives 1700000000.
        resp += "<CreateTime>"+String.valueOf(System.currentTimeMillis()/1000)+"</CreateTime>";
        resp += "<MsgType><![CDATA[device_status]]></MsgType>";

        resp += "<DeviceType><![CDATA["+deviceType+"]]></DeviceType>";
        resp += "<DeviceID><![CDATA["+deviceId+"]]></DeviceID>";

        if (isOnline) {
            resp += "<DeviceStatus>1</DeviceStatus>";
        } else {
            resp += "<DeviceStatus>0</DeviceStatus>";
        }
        resp += "</xml>";

        return resp;
    }
    
    /**
     * Get device status.
     *
     * @param fromUserName   The openId of wechat user
     * @param toUserName     The wechat original id
     * @param deviceId       The device id provided by wechat platform
     * @param deviceType     The type of the device
     * @return The device status included in the XML string
     */
    public String onDeviceEventUnsubscribeStatus(String fromUserName, String toUserName,
                                                        String deviceId, String deviceType) throws Exception {
        // synchronize bindings both on AC cloud and WeChat IoT platform
        return onDeviceEventUnsubscribeStatus(fromUserName, toUserName, deviceId, deviceType, true);
    }
    
    /**
     * Get device status.
     *
     * @param fromUserName   The openId of wechat user
     * @param toUserName     The wechat original id
     * @param deviceId       The device id provided by wechat platform
     * @param deviceType     The type of the device
     * @param doSync			 Set as true if going through WeChat binding list access
     * @return The device status included in the XML string
     */
    public String onDeviceEventUnsubscribeStatus(String fromUserName, String toUserName,
                                                        String deviceId, String deviceType, boolean doSync) 
                                                    throws Exception {
        // The unsubscribe-status event gets the same reply as the subscribe-status event,
        // including reconciliation when doSync is true.
        return onDeviceEventSubscribeStatus(fromUserName, toUserName, deviceId, deviceType, doSync);
    }
    
    /**
     * Synchronize the bindings of a WeChat user between AC cloud and WeChat IoT platform.
     *
     * @param openId				 The OpenId of WeChat user
     * @param physicalIdOfStatus Device in question if this function is called by "send with device status" 
     * 							 subscription type in Wechat protocol
     * @return Current device status if a valid physical id of a device provided in the parameter as well
     * @throws Exception
     */
    public boolean syncBindings(String openId, String physicalIdOfStatus) throws Exception {
        // OPENID is filled here; ACCESS_TOKEN is filled by doHttpGet.
        String url = WXListDevicesUrl.replace("OPENID", openId);
        
        String resp = doHttpGet(url);
        if (resp == null || resp.isEmpty())
            throw new RuntimeException("Get an empty response from WeChat.");
        JSONObject json = JSONObject.fromObject(resp);
        // A reply without device_list, such as a WeChat error object, is thrown unchanged as the
        // message.
        if (!json.containsKey("device_list"))
            throw new RuntimeException(resp);

        // get bound device list from WeChat IoT platform
        JSONArray jsonArray = json.getJSONArray("device_list");
        ArrayList<String> wcDevList = new ArrayList<String>(jsonArray.size());
        for (int i=0; i<jsonArray.size(); i++) {
        	String physicalId = jsonArray.getString(i);
            wcDevList.add(physicalId);
        }
        
        boolean status = false;

        // get a device list bound by the WeChat user from the AC cloud
        ACAccount user = getUser(openId);
        // A user unknown to AC has no AC bindings to reconcile, so nothing changes and the status
        // is false.
        if (user == null) {
            return status;
        }
        ACBindMgr bindMgr = ac.bindMgr(ac.newContext());
        List<ACUserDevice> devices = bindMgr.listDevices(user.getUid());
        ArrayList<String> acDevList = new ArrayList<String>(devices.size());
        for (int i=0; i<devices.size(); i++) {
        	String physicalId = devices.get(i).getPhysicalId();
            acDevList.add(physicalId);
            
            // Status is read only for the device named by physicalIdOfStatus. With null, or with
            // no matching device, the result is false.
            if (physicalIdOfStatus != null && physicalIdOfStatus.equals(physicalId)) {
            	status = bindMgr.isDeviceOnline(devices.get(i).getId());
            }
        }

        // synchronize between AC cloud and WeChat IoT platform
        ArrayList<String> missingFromAC = new ArrayList<String>();
        ArrayList<String> missingFromWC = new ArrayList<String>();
        // Each contains call scans the other list, so a pass costs n·m comparisons. A value listed
        // twice on one side is added, and later unbound or bound, twice.
        for (int i=0; i<wcDevList.size(); ++i) {
            if (!acDevList.contains(wcDevList.get(i))) {
                missingFromAC.add(wcDevList.get(i));
            }
        }
        for (int i=0; i<acDevList.size(); ++i) {
            if (!wcDevList.contains(acDevList.get(i))) {
                missingFromWC.add(acDevList.get(i));
            }
        }

        // remove bindings on WeChat IoT platform that AC cloud doesn't have
        for (int i=0; i<missingFromAC.size(); ++i) {
            wxUnbindDevice(openId, missingFromAC.get(i));
        }
        
        // add bindings of AC cloud missing on WeChat IoT platform
        for (int i=0; i<missingFromWC.size(); ++i) {
            wxBindDevice(openId, missingFromWC.get(i));
        }

        return status;
    }

    /**
     * Synchronize the bindings of a device between AC cloud and WeChat IoT platform.
     *
     * @param physicalId The device id provided by wechat platform
     * @param deviceType The type of the device
     * @param subDomain  The sub domain in AC
     * @throws Exception
     */
    public void syncBindingsByDevice(String physicalId, String deviceType, String subDomain) throws Exception {
        String url = WXListUserUrl.replace("DEVICE_TYPE", deviceType).replace("DEVICE_ID", physicalId);

        String resp = doHttpGet(url);
        if (resp == null || resp.isEmpty())
        	throw new RuntimeException("Get an empty response from WeChat.");
        JSONObject json = JSONObject.fromObject(resp);
        // The call fails unless resp_msg.ret_code is 0. A missing resp_msg also fails.
        if (!json.containsKey("resp_msg") || json.getJSONObject("resp_msg").getInt("ret_code") != 0)
        	throw new RuntimeException(resp);

        // get bound WeChat user list from WeChat IoT platform
        JSONArray jsonArray = json.getJSONArray("open_id");
        ArrayList<String> wcUserList = new ArrayList<String>(jsonArray.size());
        for (int i=0; i<jsonArray.size(); i++) {
            wcUserList.add(jsonArray.getString(i));
        }

        // get bound WeChat user list from the AC cloud
        ACBindMgr bindMgr = ac.bindMgr(ac.newContext());
        long deviceId = 0;
        try {
	       	deviceId = bindMgr.getDeviceId(subDomain, physicalId);
        } catch (Exception e) {
        	String errMsg = e.getMessage();
        	// Only an AC error whose message starts with "device not exist" is tolerated. deviceId
        	// then stays 0 and the AC user list stays empty, so every WeChat binding of this
        	// device is removed below.
        	if (!errMsg.startsWith("device not exist")) {
        		throw e;
        	}
        	logger.warn("device not exist");
        }
        ArrayList<String> acUserList = new ArrayList<String>();
        if (deviceId > 0) {
	        List<ACDeviceUser> users = bindMgr.listUsers(deviceId);
	        ACAccountMgr accountMgr = ac.accountMgr(ac.newContext());
	        acUserList = new ArrayList<String>(users.size());
	        for (int i=0; i<users.size(); ++i) {
	            ACAccount user = accountMgr.getAccountInfo(users.get(i).getId());
	            String openId = user.getOpenId(ACThirdPlatform.WEIXIN);
                // Users without a WeChat openId are left out, so they are neither compared nor
                // bound on WeChat.
                if (openId != null && !openId.isEmpty()) {
                    acUserList.add(openId);
                }
	        }
        }

        // synchronize between AC cloud and WeChat IoT platform
        ArrayList<String> missingFromAC = new ArrayList<String>();
        ArrayList<String> missingFromWC = new ArrayList<String>();
        for (int i=0; i<wcUserList.size(); ++i) {
            if (!acUserList.contains(wcUserList.get(i))) {
                missingFromAC.add(wcUserList.get(i));
            }
        }
        for (int i=0; i<acUserList.size(); ++i) {
            if (!wcUserList.contains(acUserList.get(i))) {
                missingFromWC.add(acUserList.get(i));
            }
        }

        // remove bindings on WeChat IoT platform that AC cloud doesn't have
        for (int i=0; i<missingFromAC.size(); ++i) {
            wxUnbindDevice(missingFromAC.get(i), physicalId);
        }
        
        // add bindings of AC cloud missing on WeChat IoT platform
        for (int i=0; i<missingFromWC.size(); ++i) {
            wxBindDevice(missingFromWC.get(i), physicalId);
        }
    }

    /**
     * Get the user information from the wechat openId.
     * 
     * @param openId The wechat openId of user
     * @return ACAccount The user information
     * @throws Exception
     */
    public ACAccount getUser(String openId) throws Exception {
        ACAccountMgr accountMgr = ac.accountMgr(ac.newContext());
        // Callers treat a null result as a WeChat user unknown to AC.
        return accountMgr.loginWithOpenId(ACThirdPlatform.WEIXIN,openId); 
    }
    
    /**
     * Get the wechat openId of the user.
     *
     * @param userId The user id
     * @return String The wechat openId of the user
     * @throws Exception
     */
    public String getUserOpenId(long userId) throws Exception {
        ACAccountMgr accountMgr = ac.accountMgr(ac.newContext());
        ACAccount account = accountMgr.getAccountInfo(userId);
        return account.getOpenId(ACThirdPlatform.WEIXIN);
    }

    /**
     * Set the phone no. of the user.
     *
     * @param openId The wechat openId of user
     * @param phone  The phone number of the user
     * @param verifyCode The verify code of the action
     * @throws Exception 
     */
    public void setPhone(String openId, String phone, String verifyCode) throws Exception {
        ACAccount user = getUser(openId);
        if (user == null) {
            throw new RuntimeException("No AC user has the WeChat openId " + openId);
        }
        ACAccountMgr accountMgr = ac.accountMgr(ac.newContext());
        accountMgr.changePhone(user.getUid(), phone, verifyCode, "N/A");
    }
    
    /**
     * Get the binded QRCode of the device.
     *
     * @param physicalId The physical id of the device
     * @param subDomain  The sub domain defined by AC for the third party cloud service
     * @return String    The ticket string of the binded QRCode
     * @throws Exception 
     */
    public String getDeviceQRCode(String physicalId, String subDomain) throws Exception {
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(physicalId);
        JSONObject json = new JSONObject();
        // One device per request, so only code_list[0] is read. A nonzero errcode is thrown with
        // the whole reply as the message.
        json.put("device_num", 1);
        json.put("device_id_list", jsonArray);

        String qrCode = "";
        String resp = doHttpPost(WXQRCodeUrl, json.toString(), "application/json");
        json = JSONObject.fromObject(resp);
        if (json.getLong("errcode") == 0) {
            jsonArray = json.getJSONArray("code_list"); 
            JSONObject obj = jsonArray.getJSONObject(0);
            qrCode = obj.getString("ticket");
            // The result is the WeChat ticket, optionally followed by '#' and a JSON object. For
            // example, ticket "T1" with subDomain "d1" gives T1#{"sub_domain":"d1"}. These keys
            // are the ones onDeviceEventBind reads from its content.
            if (subDomain != null && !subDomain.isEmpty()) {
                json = new JSONObject();
                json.put("sub_domain", subDomain);
                qrCode += "#" + json.toString();
            }
        } else {
            throw new RuntimeException(resp);
        }

        return qrCode;
    }

    /**
     * Get the temporary binded QRCode of the device.
     *
     * @param physicalId The physical id of the device
     * @param subDomain  The sub domain defined by AC for the third party cloud service
     * @param userId     The user id of the share device owner
     * @param timeout    The timeout of the share code
     * @return String    The ticket string of the binded QRCode
     * @throws Exception 
     */
    public String getDeviceQRCode(String physicalId, String subDomain, long userId, long timeout) throws Exception {
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(physicalId);
        JSONObject json = new JSONObject();
        json.put("device_num", 1);
        json.put("device_id_list", jsonArray);

        String qrCode = "";
        String resp = doHttpPost(WXQRCodeUrl, json.toString(), "application/json");
        json = JSONObject.fromObject(resp);
        if (json.getLong("errcode") == 0) {
            jsonArray = json.getJSONArray("code_list"); 
            JSONObject obj = jsonArray.getJSONObject(0);
            qrCode = obj.getString("ticket");

            json = new JSONObject();
            if (subDomain != null && !subDomain.isEmpty()) {
                json.put("sub_domain", subDomain);
            }

            ACBindMgr bindMgr = ac.bindMgr(ac.newContext());
            long deviceId = bindMgr.getDeviceId(subDomain, physicalId);
            // Unlike the other overload, share_code is always appended, even when subDomain is
            // empty. The AC lookup uses subDomain as given. For example:
            // T1#{"sub_domain":"d1","share_code":"s9"}.
            String shareCode = bindMgr.getShareCode(deviceId, userId, timeout);
            json.put("share_code", shareCode);
            qrCode += "#" + json.toString();
        } else {
            throw new RuntimeException(resp);
        }

        return qrCode;
    }
    
    /**
     * Check whether a device is properly bound by a WeChat user and right after then bind it to AC Cloud.
     * Device will be unbound from WeChat user if AC Cloud fails to bind it.
     * 
     * @param openId			OpenId of a WeChat user
     * @param physicalId  The physical id of the device
     * @param subDomain  The sub domain configured in the device
     * @throws Exception
     */
    public void checkAndBindDevice(String openId, String physicalId, String deviceName, String subDomain) throws Exception {
    	// check authorization status of the device
    	String url = WXGetStatUrl.replace("DEVICE_ID", physicalId);
    	String resp = doHttpGet(url);
        if (resp == null || resp.isEmpty()) {
        	throw new RuntimeException("Get empty response from WeChat API: "+url);
        }
        JSONObject respObj = JSONObject.fromObject(resp);
        if (respObj == null) {
           	throw new RuntimeException("Get invalid response from WeChat API["+url+"]: "+resp);
        }
        int errcode = respObj.getInt("errcode");
        if (errcode != 0 || !respObj.has("status")) {
           throw new RuntimeException("Get invalid response from WeChat API["+url+"]: "+resp);
        }
        // A get_stat status of 0 stops here, before anything is bound on AC.
        if (respObj.getInt("status") == 0) {
           	throw new RuntimeException("设备未在微信平台授权。");
        }
    	
        // get bound device list from WeChat IoT platform
    	url = WXListDevicesUrl.replace("OPENID", openId);
        resp = doHttpGet(url);
        if (resp == null || resp.isEmpty())
            throw new RuntimeException("Get an empty response from WeChat API: "+url);
        JSONObject json = JSONObject.fromObject(resp);
        if (!json.containsKey("device_list"))
            throw new RuntimeException(resp);

        boolean wxBoundWithUser = false;
        JSONArray jsonArray = json.getJSONArray("device_list");
        for (int i=0; i<jsonArray.size(); i++) {
        	// Only presence matters, so the loop stops at the first exact match of the physical
        	// id.
        	if (physicalId.compareTo(jsonArray.getString(i)) == 0) {
        		wxBoundWithUser = true;
        		break;
        	}
        }

        try {
        	ACAccount user = getUser(openId);
        	ACBindMgr bindMgr = ac.bindMgr(ac.newContext());
        	bindMgr.bindDevice(subDomain, physicalId, deviceName, user.getUid());
        } catch (Exception e) {
            // An AC bind failure is thrown on to the caller. The WeChat binding is dropped first,
            // only if WeChat listed the device for this user, and no reconciliation runs.
            if (wxBoundWithUser) {
            	// unbind the device from the WeChat user if AC failed to bind the device
            	wxUnbindDevice(openId, physicalId);
            }
            throw e;
        }

        // synchronize bindings on both platforms 
        syncBindings(openId, null);
    }

    /**
     * Bind the wechat device to the device.
     *
     * @param openId    The wechat openId of user
     * @param physicalId The physical id of the device
     * @throws Exception 
     */
    public void wxBindDevice(String openId, String physicalId) throws Exception {
        JSONObject json = new JSONObject();
        // The ticket is read at call time, so a value set through setJsTicket applies to the next
        // bind.
        json.put("ticket", jsTicket);
        json.put("device_id", physicalId);
        json.put("openid", openId);
        String resp = doHttpPost(WXBindUrl, json.toString(), "application/json");

        if (resp != null && !resp.isEmpty()) {
        	JSONObject respObj = JSONObject.fromObject(resp);
        	if (respObj != null && respObj.has("base_resp")) {
            	JSONObject baseResp = respObj.getJSONObject("base_resp");
            	if (baseResp.getInt("errcode") == 0) {
            		return;
            	}
            	logger.warn("Get error from WeChat API["+WXBindUrl+"]: " + resp);
            } else {
	            logger.warn("Get invalid response from WeChat API["+WXBindUrl+"]: " + resp);
		    }
        } else {
           	logger.warn("Get empty response from WeChat API: " + WXBindUrl);
        }
        
        // Any failure of the normal bind, including an empty or malformed reply, is only logged
        // and falls through to the forced bind. The forced bind sends the same body without the
        // ticket. Only its failure reaches the caller: a RuntimeException for an error code or an
        // empty reply, and a RuntimeIOException when base_resp is absent.
        json.remove("ticket");
        resp = doHttpPost(WXCompelBindUrl, json.toString(), "application/json");
        if (resp != null && !resp.isEmpty()) {
        	JSONObject respObj = JSONObject.fromObject(resp);
        	if (respObj != null && respObj.has("base_resp")) {
            	JSONObject baseResp = respObj.getJSONObject("base_resp");
            	if (baseResp.getInt("errcode") == 0) {
            		return;
            	}
            	String errMsg = "Get error from WeChat API["+WXCompelBindUrl+"]: " + resp;
            	logger.warn(errMsg);
            	throw new RuntimeException(errMsg);
            } else {
	            String errMsg = "Get invalid response from WeChat API["+WXCompelBindUrl+"]: " + resp;
            	logger.warn(errMsg);
	            throw new RuntimeIOException(errMsg);
			}
        } else {
           throw new RuntimeException("Get empty response from WeChat API: " + WXCompelBindUrl);
        }
    }

    /**
     * Unbind the wechat device to the device.
     *
     * @param openId    The wechat openId of user
     * @param physicalId The physical id of the device
     * @throws Exception 
     */
    public void wxUnbindDevice(String openId, String physicalId) throws Exception {
        JSONObject json = new JSONObject();
        // The ticket is read at call time, as in wxBindDevice.
        json.put("ticket", jsTicket);
        json.put("device_id", physicalId);
        json.put("openid", openId);
        String resp = doHttpPost(WXUnbindUrl, json.toString(), "application/json");
        if (resp != null && !resp.isEmpty()) {
            JSONObject respObj = JSONObject.fromObject(resp);
            if (respObj != null && respObj.has("base_resp")) {
            	JSONObject baseResp = respObj.getJSONObject("base_resp");
            	if (baseResp.getInt("errcode") == 0) {
            		return;
            	}
            	logger.warn("Get error from WeChat API["+WXUnbindUrl+"]: " + resp);
            } else {
	            logger.warn("Get invalid response from WeChat API["+WXUnbindUrl+"]: " + resp);
				}
        } else {
           	logger.warn("Get empty response from WeChat API: " + WXUnbindUrl);
        }
        
        // Same fallback as in wxBindDevice: a failed normal unbind is only logged, and the forced
        // unbind without the ticket decides the outcome.
        json.remove("ticket");
        resp = doHttpPost(WXCompelUnbindUrl, json.toString(), "application/json");
        if (resp != null && !resp.isEmpty()) {
        	JSONObject respObj = JSONObject.fromObject(resp);
        	if (respObj != null && respObj.has("base_resp")) {
            	JSONObject baseResp = respObj.getJSONObject("base_resp");
            	if (baseResp.getInt("errcode") == 0 || 
            			baseResp.getString("errmsg").compareToIgnoreCase("not exist") == 0) {
            		return;
            	}
            	String errMsg = "Get error from WeChat API["+WXCompelUnbindUrl+"]: " + resp;
            	logger.warn(errMsg);
            	throw new RuntimeException(errMsg);
	        } else {
		        String errMsg = "Get invalid response from WeChat API["+WXCompelUnbindUrl+"]: " + resp;
	        	logger.warn(errMsg);
		        throw new RuntimeIOException(errMsg);
			}
        } else {
		    throw new RuntimeException("Get empty response from WeChat API: " + WXCompelUnbindUrl);
        }
    }

    private String doHttpGet(String url) throws Exception {
    	// The ACCESS_TOKEN placeholder is filled at request time, so a token set through
    	// setAccessToken applies to the next request. A fresh client is started for each call and
    	// always stopped in finally. The HTTP status is not checked, so callers judge only the
    	// body.
    	String realUrl = url.replace("ACCESS_TOKEN", accessToken);
    	
    	HttpClient httpClient = new HttpClient(new SslContextFactory());
    	try {
    		httpClient.start();
    		ContentResponse resp = httpClient.GET(realUrl);
    		return resp.getContentAsString();
    	} catch (Exception e) {
    		logger.warn("execute HTTP-GET error: ", e);
    		throw e;
    	} finally {
    		httpClient.stop();
    	}
    }

    private String doHttpPost(String url, String body, String contentType) throws Exception {
    	// Same token substitution and per-call client lifecycle as doHttpGet. The body is sent as
    	// given, with the supplied content type.
    	String realUrl = url.replace("ACCESS_TOKEN", accessToken);
    	
    	HttpClient httpClient = new HttpClient(new SslContextFactory());
   		try {
    		httpClient.start();
    		ContentResponse resp = httpClient.POST(realUrl)
    										 .content(new StringContentProvider(body),contentType)
    										 .send();
    		return resp.getContentAsString();
    	} catch (Exception e) {
    		logger.warn("execute HTTP-POST error: ", e);
    		throw e;
    	} finally {
    		httpClient.stop();
    	}
    }

    private static final Logger logger = LoggerFactory.getLogger(ACBridgeWeChat.class);
    // The base address of WeChat's API, read once; a run points it elsewhere with -Dwechat.api.url.
    private static final String WXApiUrl = System.getProperty("wechat.api.url", "https://api.weixin.qq.com");
    private static final String WXBindUrl = WXApiUrl + "/device/bind?access_token=ACCESS_TOKEN";
    private static final String WXCompelBindUrl = WXApiUrl + "/device/compel_bind?access_token=ACCESS_TOKEN";
    private static final String WXUnbindUrl = WXApiUrl + "/device/unbind?access_token=ACCESS_TOKEN";
    private static final String WXCompelUnbindUrl = WXApiUrl + "/device/compel_unbind?access_token=ACCESS_TOKEN";
    private static final String WXQRCodeUrl = WXApiUrl + "/device/create_qrcode?access_token=ACCESS_TOKEN";
    private static final String WXListDevicesUrl = WXApiUrl + "/device/get_bind_device?access_token=ACCESS_TOKEN&openid=OPENID";
    private static final String WXListUserUrl = WXApiUrl + "/device/get_openid?access_token=ACCESS_TOKEN&device_type=DEVICE_TYPE&device_id=DEVICE_ID";
    private static final String WXGetStatUrl = WXApiUrl + "/device/get_stat?access_token=ACCESS_TOKEN&device_id=DEVICE_ID";

    private String accessToken; // WeChat Token
    private String jsTicket;   // WeChat Ticket 
    private AC ac; // Instance of AC Service
}
