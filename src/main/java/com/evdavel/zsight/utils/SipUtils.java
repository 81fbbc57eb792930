/*
 * Looks up a device's network details through a SIP server. getIpAndPort resolves the server's
 * address over DNS and falls back to a fixed address. It then rebuilds the single shared
 * SipProvider on the given local port and sends an XML-RPC dm.GetPuInfo query for the device ID as
 * a SIP MESSAGE, whose outcome reaches the caller's listener. The public parse turns a reply into
 * a DeviceInfo; the reply may be a SIP Message with an XML-RPC body or a JSON string. clear halts
 * and drops the shared provider.
 */
package com.evdavel.zsight.utils;

import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.SipBody;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;
import org.xmlrpc.android.MyXMLRPCClient;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class SipUtils {
    private static final String USER = "admin";
    private static final String HOST = "sip.example";
    private static final String DNS_1 = "register.dns.example";
    private static final String DNS_2 = "dns.example";
    private static final String IP = "203.0.113.10";
    private static final int PORT = 8888;
    /**
     * The one provider used by every request; initProvider replaces it and clear releases it.
     */
    private static SipProvider mProvider;

    public static void getIpAndPort(String qr, TransactionClientListener listener, int localPort) {
        try {
            try {
                // If setting the resolver fails, the error is only logged and the lookup runs with
                // whatever default resolver Lookup already has.
                Lookup.setDefaultResolver(new SimpleResolver(DNS_2));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The fixed address stays in use when the lookup fails or has no answers; when there
            // are several A records, the last one wins.
            String ip = IP;
            try {
                Lookup lookup = new Lookup(DNS_1, Type.A);
                lookup.run();
                if (lookup.getResult() == Lookup.SUCCESSFUL) {
                    Record[] answers = lookup.getAnswers();
                    for (Record rec : answers) {
                        ip = rec.rdataToString();
                    }
                }

            } catch (Exception e) {
                 e.printStackTrace();
            }
            if(null != ip){
                // The provider has to exist before doMessage runs, because doMessage sends nothing
                // without it.
                SipUtils.initProvider(ip, localPort);
                MyXMLRPCClient xmlClient = new MyXMLRPCClient();
                Map<String, String> map = new HashMap<String, String>();
                // The trimmed device ID is the only parameter of the query.
                map.put("DevId", qr.toString().trim());
                String body = xmlClient.buildRequest("dm.GetPuInfo", new Object[] { map });
                doMessage(body, listener);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Prepares the log directory and the global SipStack settings. It then halts any earlier
     * provider before creating one on the given local port, so a single provider is held at a
     * time. Requests go over TCP, with the server at ip and the fixed PORT as outbound proxy. Any
     * failure is only logged.
     */
    private static void initProvider(String ip, int port) {
        File file = new File(Utils.DIR_LOG);
        if (!file.exists()) {
            file.mkdirs();
        }
        SipStack.default_expires = 5;
        SipStack.log_path = Utils.DIR_LOG;
        SipStack.max_logsize = 0;

        try {
            SipStack.debug_level = -1;
            if (mProvider != null) {
                mProvider.halt();
            }
            mProvider = new SipProvider(null, port);
            if (mProvider != null) {
                mProvider.setDefaultTransport(SipProvider.PROTO_TCP);
                LogUtils.e(true, "regist server ip:" + ip);
                mProvider.setOutboundProxy(new SipURL(ip + ":" + PORT));
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }
    
    /**
     * Works when no provider exists. Afterwards doMessage sends nothing until getIpAndPort runs
     * again.
     */
    public static void clear(){
        if (mProvider != null) {
            mProvider.halt();
        }
        mProvider = null;
    }
    
    /**
     * Builds a MESSAGE request that uses one address as To, From and Contact and has a request URI
     * of the user at the DNS_1 host. The listener gets the outcome through the transaction client.
     */
    private static void doMessage(String body, TransactionClientListener listener) throws UnknownHostException {
        if (mProvider != null) {
           NameAddress to = new NameAddress(new SipURL(USER, HOST));
           NameAddress from = new NameAddress(new SipURL(USER, HOST));
           SipURL request_uri = new SipURL(USER, DNS_1);
           Message message = MessageFactory.createRequest(mProvider, "MESSAGE", request_uri, to, from, to, body);
            TransactionClient client = new TransactionClient(mProvider, message, listener);
            client.request();
        }
    }
    
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseSipResponse(Message message) {
        LogUtils.e(false, "parseSipResponse>>>>" + message + " ");
        String response = message.getBody();
        MyXMLRPCClient client = new MyXMLRPCClient();
        Map<String, Object> obj = (Map<String, Object>) client.parseReponse(response);
        int replyCode = (Integer) obj.get("ReplyCode");
        switch (replyCode) {
            case 0:
                return obj;
            default:
                return null;
        }
    }

    private static SipBody parse(Message message) {
        Map<String, Object> result = parseSipResponse(message);
        SipBody sipBody = null;
        if (null == result) {
            sipBody = null;
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> queryRes = (Map<String, Object>) result.get("QueryRes");
            sipBody = new SipBody();
            sipBody.devId = (String) queryRes.get("DevId");
            sipBody.usrName = (String) queryRes.get("UsrName");
            sipBody.password = (String) queryRes.get("Password");
            sipBody.devType = (Integer) queryRes.get("DevType");
            sipBody.localIp = (String) queryRes.get("LocalIp");
            sipBody.internetIp = (String) queryRes.get("InternetIp");
            sipBody.localVideoPort = (Integer) queryRes.get("LocalVideoPort");
            sipBody.localHttpPort = (Integer) queryRes.get("LocalHttpPort");
            sipBody.localPhonePort = (Integer) queryRes.get("LocalPhonePort");
            sipBody.upnpVideoPort = (Integer) queryRes.get("UpnpVideoPort");
            sipBody.upnpHttpPort = (Integer) queryRes.get("UpnpHttpPort");
            sipBody.upnpPhonePort = (Integer) queryRes.get("UpnpPhonePort");
        }
        return sipBody;
    }

    /**
     * Reads the same fields as the Message variant, but from JSON. The reply is accepted only when
     * ReplyReason equals OK, ignoring case. A missing or mistyped field goes through the
     * JSONException path and returns null.
     */
    private static SipBody parse(String jsonString) {
        SipBody body;
        try {
            JSONObject object = new JSONObject(jsonString);
            String reason = object.getString("ReplyReason");
            if ("OK".equalsIgnoreCase(reason)) {
                object = object.getJSONObject("QueryRes");
                body = new SipBody();
                body.devId = object.getString("DevId");
                body.usrName = object.getString("UsrName");
                body.password = object.getString("Password");
                body.devType = object.getInt("DevType");
                body.localIp = object.getString("LocalIp");
                body.internetIp = object.getString("InternetIp");
                body.localVideoPort = object.getInt("LocalVideoPort");
                body.localHttpPort = object.getInt("LocalHttpPort");
                body.localPhonePort = object.getInt("LocalPhonePort");
                body.upnpVideoPort = object.getInt("UpnpVideoPort");
                body.upnpHttpPort = object.getInt("UpnpHttpPort");
                body.upnpPhonePort = object.getInt("UpnpPhonePort");
                return body;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Dispatches on the runtime type: a Message or a String is parsed, and any other object, or a
     * failed parse, gives null. The device is reached through its internet IP and its UPnP ports,
     * and its capabilities come from bit fields of devType.
     */
    public static DeviceInfo parse(Object obj) {
        DeviceInfo mDevice = null;
        if (null != obj) {
            SipBody sipBody = null;
            if (obj instanceof Message) {
                sipBody = SipUtils.parse((Message) obj);
            } else if (obj instanceof String) {
                sipBody = SipUtils.parse((String) obj);
            }
            if (null != sipBody) {
                mDevice = new DeviceInfo();
                mDevice.ipaddr = sipBody.internetIp.toString().trim();
                mDevice.videoPort = sipBody.upnpVideoPort;
                mDevice.webPort = sipBody.upnpHttpPort;
                mDevice.phonePort = sipBody.upnpPhonePort;
                mDevice.deviceID = sipBody.devId;
                try {
                    mDevice.DeviceType = (sipBody.devType >> 16) & (255);// bits 16-23
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only bit 8 survives the two masks. For devType 0x00050E08, DeviceType is 5,
                // resver is 0 and VideoNum is 8. Bits 9, 10 and 11 are set, so isPT, isZoom and
                // SupportAudioTalk are true, and because 5 is at least 4, chNum becomes 8.
                mDevice.resver = ((sipBody.devType >> 8) & (0x0000000f))& (1);
                mDevice.VideoNum = (sipBody.devType) & (0x000000ff);
                mDevice.HardWareVersion = Integer.toString(sipBody.devType);
                mDevice.SupportAudioTalk = ((sipBody.devType >> 11) & (1))== 1;
                mDevice.isPT = ((sipBody.devType >> 9) & (1)) == 1;
                mDevice.isZoom = ((sipBody.devType >> 10) & (1)) == 1;
                // Types below 4 are forced to one channel with audio talk, whatever the bits say.
                // Other types get at least 4 video channels, and chNum follows VideoNum.
                if (mDevice.DeviceType < 4) {
                    mDevice.SupportAudioTalk = true;
                    mDevice.AudioNum = 1;
                    mDevice.chNum = 1;
                    mDevice.VideoNum = 1;
                } else {
                    if (mDevice.VideoNum < 4) {
                        mDevice.VideoNum = 4;
                    }
                    mDevice.chNum = mDevice.VideoNum;
                }
                // The icon path is derived from the device ID; no file is written here.
                mDevice.picPath = Utils.DIR_ICON + mDevice.deviceID+ ".png";
            }
        }
        return mDevice;
    }

}
