package com.evdavel.zsight.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * NetworkManager.java: This class are used to manage the system of network and
 * it's about wifi
 * <li>Connect to wifi
 * <li>Disconnect wifi
 * <li>Get scan result
 * <li>Start scan wifi
 */
public class NetworkManager {
	public static final int AUTH_UNENCRY = 0;
    public static final int AUTH_WEPENCRY = 1;
    public static final int AUTH_SHAREDWEP = 2;
    public static final int AUTH_WPA = 3;
    public static final int AUTH_WPA2 = 4;
    public static final int AUTH_WPA_WPA2 = 5;

    private static final int SECURITY_INVALID = -1;
    private static final int SECURITY_NONE = 0;
    private static final int SECURITY_WEP = 1;
    private static final int SECURITY_PSK = 2;
    private static final int SECURITY_EAP = 3;
    private Context mContext = null;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;

    public NetworkManager(Context c) {
        mContext = c;
        mWifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Creating an instance turns Wi-Fi on if it is off.
        openWifi();
    }

    /**
     * <p>
     * get the network connected state
     * </p>
     *
     * @return True is connected ,false is not
     */
    public boolean isNetworkConnected() {
        boolean connected = false;
        // This reports false whenever Wi-Fi is off, even if a mobile network is active and
        // connected.
        if (mWifiManager.isWifiEnabled()) {
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * <p>
     * get the state whether is connecting wifi
     * </p>
     *
     * @return True : is connecting
     */
    public boolean isConnecting() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return isConnecting(info);
    }

    /**
     * get whether the given network is connecting
     *
     * @param info the network info to be checked.
     * @return True : connecting wifi!
     * @see {@link NetworkInfo}
     */
    public boolean isConnecting(NetworkInfo info) {
        boolean isConneting = false;
        if (info != null) {
            NetworkInfo.DetailedState detail = info.getDetailedState();
            NetworkInfo.State state = info.getState();
            // Null info gives false. A network that is still scanning is not counted as
            // connecting.
            if (detail != NetworkInfo.DetailedState.SCANNING && state == NetworkInfo.State.CONNECTING
                    && info.isAvailable()) {
                isConneting = true;
            } else {
                isConneting = false;
            }
        }

        return isConneting;
    }

    /**
     * whether contains a available 3G network;
     *
     * @return True : connected to 3G network
     */
    public boolean is3GNetwork() {
        boolean re = false;
        NetworkInfo activeNetInfo = mConnectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            re = true;
        }

        return re;
    }

    /**
     * <p>
     * set the wifi config by {@link ScanResult}
     * </p>
     *
     * @param result : the scanned wifi
     * @param passwd : password for connection wifi
     * @return True : safe connectability
     * @see {@link ScanResult }
     */
    public boolean setWifi(ScanResult result, String passwd) {
        return setWifi(result.SSID, result.capabilities, passwd);
    }

    /**
     * <p>
     * set wifi by ssid and password
     * </p>
     *
     * @param ssid         ,password
     * @param securityType : the way of connection
     * @param passwd       : password for connection wifi
     * @return True : safe connectability
     */
    public boolean setWifi(String ssid, String securityType, String passwd) {
        LogUtils.e(true, "ssid = " + ssid + "******* securityType = "
                + securityType);

        int security = getSecurity(securityType);
        return setWifi(ssid, security, passwd);
    }

    /**
     * <p>
     * set Wifi config by ssid, security and password
     * </p>
     *
     * @param ssid     ,password
     * @param security : the way of connection
     * @param passwd   : password for connection wifi
     * @return
     */
    public boolean setWifi(String ssid, int security, String passwd) {

        WifiConfiguration config = createConfig(ssid, passwd, security);
        int netid = addOrUpdateNetwork(config);
        boolean connect = false;
        if (netid == -1) {
            connect = false;
        } else {
            connect = connectWifi(netid);
            LogUtils.d(true, "netid = " + netid + "   connect = " + connect);
            // setWifiPolicy only returns true, and its result is not used.
            setWifiPolicy();
        }

        return connect;
    }

    /**
     * get the security connection way of a Wifi: {@link #SECURITY_NONE}
     * ,{@link #SECURITY_WEP},{@link #SECURITY_PSK},{@link #SECURITY_EAP}
     *
     * @param config
     * @return
     */
    public int getSecurity(WifiConfiguration config) {
        int security = SECURITY_NONE;
        // PSK takes priority over EAP. WEP is inferred only from a key being present in slot 0.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            security = SECURITY_PSK;
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            security = SECURITY_EAP;
        } else {
            security = (config.wepKeys[0] != null) ? SECURITY_WEP
                    : SECURITY_NONE;
        }
        return security;
    }

    /**
     * get the security connection way of a Wifi: {@link #SECURITY_NONE}
     * ,{@link #SECURITY_WEP},{@link #SECURITY_PSK},{@link #SECURITY_EAP}
     *
     * @param result: {@link ScanResult}
     * @return
     * @see {@link ScanResult}
     */
    public int getSecurity(ScanResult result) {
        int security = SECURITY_NONE;
        // The order of checks matters: WEP wins over PSK, and PSK over EAP, so capabilities naming
        // both PSK and EAP report PSK.
        if (result.capabilities.contains("WEP")) {
            security = SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            security = SECURITY_PSK;
        } else if (result.capabilities.contains("EAP")) {
            security = SECURITY_EAP;
        } else {
            security = SECURITY_NONE;
        }
        return security;
    }

    /**
     * get the security connection way of a wifi by String
     *
     * @param security:
     *            {@link #SECURITY_NONE} ，{@link #SECURITY_WEP}，
     *            {@link #SECURITY_EAP}，{@link #SECURITY_PSK}
     * @return
     */
    public int getSecurity(String security) {
        // This is a case-insensitive form of the ScanResult check. Null gives SECURITY_INVALID,
        // which gets no key management in updateConfig, and unrecognised text counts as open.
        if (security == null) {
            return SECURITY_INVALID;
        }
        security = security.toLowerCase();
        if (security.contains("wep")) {
            return SECURITY_WEP;
        } else if (security.contains("psk")) {
            return SECURITY_PSK;
        } else if (security.contains("eap")) {
            return SECURITY_EAP;
        } else {
            return SECURITY_NONE;
        }
    }

    /**
     * connect to the wifi
     *
     * @param netid
     *            Returned by {@link WifiManager#addNetwork } or {@link #getConfiguredNetworks}
     * @return
     */
    private boolean connectWifi(int netid) {
        // Passing true disables every other saved network so the system joins only this one. The
        // configuration is saved whatever the result.
        boolean connect = mWifiManager.enableNetwork(netid, true);
        mWifiManager.saveConfiguration();
        return connect;
    }

    /**
     * add or update the configuration of a wifi
     *
     * @param config
     * @return
     */
    private int addOrUpdateNetwork(WifiConfiguration config) {
        if (config == null) {
            return -1;
        }
        // Any saved entry with the same quoted SSID is removed first, so only one entry for that
        // SSID remains after the add.
        WifiConfiguration temp = isExsit(config.SSID);
        if (temp != null) {
            mWifiManager.removeNetwork(temp.networkId);
            mWifiManager.saveConfiguration();
        }
        // This is -1 when the platform rejects the config, and setWifi then skips connecting.
        int netid = mWifiManager.addNetwork(config);
        mWifiManager.saveConfiguration();
        return netid;
    }

    /**
     * indicated whether or not the wifi network you clicked is exists
     *
     * @param SSID
     *            the wifi named
     * @return
     */
    private WifiConfiguration isExsit(String SSID) {
        List<WifiConfiguration> existingConfigs = getConfiguredNetworks();
        if (existingConfigs != null) {
            for (WifiConfiguration exconfig : existingConfigs) {
                if (exconfig.SSID.equals(SSID)) {
                    return exconfig;
                }
            }
        }
        return null;
    }

    /**
     * get scan result
     *
     * @return
     * @see {@link ScanResult}
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = mWifiManager.getScanResults();
        List<ScanResult> list = new ArrayList<>();
        if (results != null) {
            HashSet<String> set = new HashSet<>();
            for (ScanResult result : results) {
                // Hidden networks with an empty SSID and ad-hoc [IBSS] cells are dropped. Only the
                // first result per SSID is kept, since set.add returns false for repeats.
                if (!TextUtils.isEmpty(result.SSID)
                        && !result.capabilities.contains("[IBSS]")
                        && set.add(result.SSID)) {
                    list.add(result);
                }
            }
            results.clear();
            set.clear();
        }
        return list;
    }

    /**
     * start scan
     *
     * @see {@link WifiManager#startScan()}
     */
    public void startScan() {
        // Wi-Fi has to be on before a scan can start, so it is enabled first.
        openWifi();
        mWifiManager.startScan();
    }

    /**
     * open wifi
     */
    public boolean openWifi() {
        boolean flag = true;
        if (!mWifiManager.isWifiEnabled()) {
            flag = mWifiManager.setWifiEnabled(true);
        }
        return flag;
    }

    /**
     * get all config WIFI
     *
     * @return a list of {@link WifiConfiguration}
     */
    public List<WifiConfiguration> getConfiguredNetworks() {
        return mWifiManager.getConfiguredNetworks();
    }

    /**
     * remove all of the wifi of the existing configurations
     */
    public void clearWifiConfig() {
        List<WifiConfiguration> list = getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration config : list) {
                // The configuration is saved after each removal. A null list leaves everything as
                // it is.
                mWifiManager.removeNetwork(config.networkId);
                mWifiManager.saveConfiguration();
            }
        } else {
            return;
        }
    }

    /**
     * get the ip of current wifi;
     *
     * @return
     */
    public String getIpAddress() {
        return getAddress(DHCP_IP);
    }

    /**
     * get the gateway of current wifi
     *
     * @return
     */
    public String getGateWay() {
        return getAddress(DHCP_GATEWAY);
    }

    /**
     * get the subnet mask of current wifi
     *
     * @return
     */
    public String getNetMask() {
        return getAddress(DHCP_NETMASK);
    }

    /**
     * get the domain name server of the wifi
     *
     * @param which
     *            {@link #DHCP_DNS1} for the primary DNS of the wifi, {@link #DHCP_DNS2} for the subsidiary DNS of the wifi.
     * @return
     */
    public String getDNS(int which) {
        return getAddress(which);
    }

    /**
     * get the DHCP server's ip of the wifi which is connected.
     *
     * @return
     */
    public String getServerAddress() {
        return getAddress(DHCP_SERVER);
    }

    private String getAddress(int type) {
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            int address = 0;
            switch (type) {
                case DHCP_IP:
                    address = dhcpInfo.ipAddress;
                    break;
                case DHCP_GATEWAY:
                    address = dhcpInfo.gateway;
                    break;
                case DHCP_NETMASK:
                    address = dhcpInfo.netmask;
                    break;
                case DHCP_DNS1:
                    address = dhcpInfo.dns1;
                    break;
                case DHCP_DNS2:
                    address = dhcpInfo.dns2;
                    break;
                case DHCP_SERVER:
                    address = dhcpInfo.serverAddress;
                    break;
            }
            byte[] b = new byte[4];
            for (int i = 0; i < 4; i++) {
                // DhcpInfo holds the address with the first octet in the lowest byte, so the bytes
                // are taken low to high. Example: 0x0101A8C0 gives C0, A8, 01, 01, which prints as
                // 192.168.1.1.
                b[i] = (byte) ((address >> (i * 8)) & 0xFF);
            }
            try {
                InetAddress inetAddress = InetAddress.getByAddress(b);
                return inetAddress.getHostAddress();
            } catch (UnknownHostException e) {
                LogUtils.e(true, e.getMessage());
            }

        }
        // The empty string comes back only when no DHCP info is available or no address can be
        // built from the bytes.
        return "";
    }

    /**
     * These select the field in getAddress; only the DNS selectors are public, for getDNS.
     */
    private static final int DHCP_IP = 0x00;
    private static final int DHCP_GATEWAY = 0x01;
    private static final int DHCP_NETMASK = 0x02;
    public static final int DHCP_DNS1 = 0x03;
    public static final int DHCP_DNS2 = 0x04;
    private static final int DHCP_SERVER = 0x05;

    private WifiConfiguration createConfig(String ssid, String password,
                                           int type) {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is wrapped in quotes so it is read as text, and isExsit later compares saved
        // entries against this quoted form.
        config.SSID = "\"" + ssid + "\"";
        return updateConfig(config, password, type);
    }

    private WifiConfiguration updateConfig(WifiConfiguration config,
                                           String password, int type) {
        // SECURITY_EAP and SECURITY_INVALID fall to default and get neither key management nor
        // credentials.
        switch (type) {
            case SECURITY_NONE:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case SECURITY_WEP:
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                int length = password.length();
                // The password must not be null here. An empty one sets the auth algorithms but
                // leaves wepKeys[0] unset. Only hex keys of exactly 10, 26 or 58 digits (40, 104
                // and 232 key bits) are stored raw; any other text is quoted so it is read as an
                // ASCII key.
                if (length != 0) {
                    // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                    if ((length == 10 || length == 26 || length == 58) && password.matches("[0-9A-Fa-f]*")) {
                        config.wepKeys[0] = password;
                    } else {
                        config.wepKeys[0] = '"' + password + '"';
                    }
                }
                break;
            case SECURITY_PSK:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                int len = password.length();
                // An empty password sets WPA_PSK with no key, and a null one throws. Exactly 64
                // hex digits are stored raw as the key itself; any other text is quoted as a
                // passphrase, so abc123 becomes "abc123".
                if (len != 0) {
                    // WPA-PSK
                    if (password.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = password;
                    } else {
                        config.preSharedKey = '"' + password + '"';
                    }
                }
                break;
            default:
                break;
        }
        return config;
    }

    /**
     * Both WEP modes map to SECURITY_WEP and all three WPA modes to SECURITY_PSK. Any other code
     * gives SECURITY_INVALID.
     */
    public int getSecurity(int encryMode) {
        int security =SECURITY_INVALID;
        switch (encryMode) {
            case AUTH_UNENCRY:
                security = SECURITY_NONE;
                break;
            case AUTH_WEPENCRY:
            case AUTH_SHAREDWEP:
                security = SECURITY_WEP;
                break;
            case AUTH_WPA:
            case AUTH_WPA2:
            case AUTH_WPA_WPA2:
                security = SECURITY_PSK;
                break;
            default:
                security = SECURITY_INVALID;
                break;
        }
        return security;
    }

    public boolean setWifiPolicy() {
        return true;
    }

    /**
     * disconnect wifi
     *
     * @return  ,success return {@code true} ,otherwise {@code false}
     */
    public boolean disConnect() {
        boolean mSuccess = false;
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info != null) {
            int id = info.getNetworkId();
            // This removes the saved network rather than only dropping the link, so its password
            // is forgotten and it is not rejoined on its own.
            mSuccess = mWifiManager.removeNetwork(id);
            mWifiManager.saveConfiguration();
        }
        return mSuccess;
    }

    /**
     * update wifi
     *
     * @param ssid
     *            the wifi name
     * @param encryMode
     * @param passwd
     * @return
     */
    public boolean updateWifi(String ssid, int encryMode, String passwd) {
        boolean flag = false;
        WifiInfo info = mWifiManager.getConnectionInfo();
        // Returns false when no connection info is available. ssid must not be null.
        if (info != null) {
            int id = info.getNetworkId();
            String SSID = info.getSSID();
            int security = getSecurity(encryMode);
            // For the same SSID the saved entry is edited in place. For a different SSID the
            // current network is removed and the new one goes through setWifi, which also replaces
            // any entry with that SSID.
            if (ssid.equals(SSID) || ("\"" + ssid + "\"").equals(SSID)) {
                int netid;
                WifiConfiguration temp = isExsit("\"" + ssid + "\"");
                if (temp != null) {
                    WifiConfiguration config = updateConfig(temp, passwd, security);
                    netid = mWifiManager.updateNetwork(config);
                } else {
                    WifiConfiguration config = createConfig(ssid, passwd, security);
                    netid = mWifiManager.addNetwork(config);
                }
                flag = mWifiManager.enableNetwork(netid, true);
                mWifiManager.saveConfiguration();
            } else {
                mWifiManager.removeNetwork(id);
                mWifiManager.saveConfiguration();
                flag = setWifi(ssid, security, passwd);
            }
        }
        return flag;
    }

    /**
     * determine whether any network is connected, looking first for a connected
     * network among all networks and then at the active one.
     *
     * @param context content
     * @return
     */
    public static boolean isNetWorkOk(Context context) {
        boolean result = false;
        try {
            NetworkInfo mNetworkInfo = getNetworkInfo(context);
            if (mNetworkInfo == null) {
                return result;
            }
            // getNetworkInfo may fall back to an active network that is not connected, so both
            // connection checks are made again here.
            if (mNetworkInfo.isConnected()) {
                result = mNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * determine if it is the 3g network
     *
     * @param context
     * @return
     */
    public static boolean is3G(Context context) {
        boolean flag = false;
        NetworkInfo mNetworkInfo = getNetworkInfo(context);
        if (mNetworkInfo != null) {
            // The type is read even if the fallback network is not connected, so this reports the
            // kind of network, not that it is usable.
            flag = mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        }
        return flag;
    }

    /**
     * determine if it is the wifi network
     *
     * @param context
     * @return
     */
    public static boolean isWifi(Context context) {
        boolean flag = false;
        NetworkInfo mNetworkInfo = getNetworkInfo(context);
        if (mNetworkInfo != null) {
            flag = mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return flag;
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo mNetworkInfo = null;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first CONNECTED network wins. Only when none is found does it fall back to the
        // active network, which may be null or not connected.
        NetworkInfo[] mNetworkInfos = mConnectivityManager.getAllNetworkInfo();
        for (NetworkInfo aItem : mNetworkInfos) {
            if (aItem != null) {
                if (aItem.isConnected()) {
                    if (aItem.getState() == NetworkInfo.State.CONNECTED) {
                        mNetworkInfo = aItem;
                        break;
                    }
                }
            }
        }
        if (mNetworkInfo == null) {
            mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        }
        return mNetworkInfo;
    }
}
