/*
 * Gathers hardware, system, network and identifier details about the current Android device. Most
 * getters read a platform service once, through the context held by AppManager, and keep the
 * answer in a static field for the rest of the process. getDeviceInfo is the main assembler: it
 * calls most of the other getters and packs their results into one Gson JsonObject under short
 * keys. getClientId builds a persistent id from a stored OAID, the Android ID or the ud, and saves
 * it so later calls reuse it. getOAID is asynchronous and reports through an IOAIDGetter callback.
 * AppManager must already hold a context before any getter that uses it runs.
 */
package com.velvonex.base.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.content.ContextCompat;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;
import com.google.gson.JsonObject;
import com.jhwei.hms.ads.identifier.AdvertisingIdClient;
import com.velvonex.base.callback.IOAIDGetter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    //生成设备信息的unit
    private static final long UNIT = 1024;
    /**
     * Lazy caches for the getters below. A null reference means the value has not been computed
     * yet, which is why wrapper types such as Integer and Boolean are used. ramSize and
     * availableRamSize use 0 for the same purpose, and userAgent uses the empty string. Once set,
     * a cached value is returned for the rest of the process.
     */
    private static String deviceName;
    private static String systemVersion;
    private static String userAgent = "";
    private static String opeType;
    private static Integer netType;
    private static String wifiName;
    private static Boolean supportMagnetic;
    private static Boolean supportGyroscope;
    private static Boolean supportMicrophone;
    private static String defaultBrowser;
    private static String androidId;
    private static String imei;
    private static String ud;
    private static String cpu;
    private static String isEmulator;
    private static long ramSize;
    private static long availableRamSize;
    private static String ip;
    private static String localIpAddress;
    private static String macAddress;
    private static String ipAddress;
    private static String bssid;
    private static String defaultInputMethod;
    private static String brand;

    public static String getBrand() {
        // Build.BRAND is cached before the null check, so a null brand is looked up again on the
        // next call while "" is returned this time.
        if (brand != null) {
            return brand;
        }
        brand = Build.BRAND;
        if (brand == null) {
            return "";
        } else {
            return brand;
        }
    }

    public static String getDeviceName() {
        if (deviceName != null) {
            return deviceName;
        }
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The startsWith test is case-sensitive. With manufacturer "acme" and model "acme X1" the
        // result is "Acme X1". With model "X1" the result is also "Acme X1", built by joining the
        // capitalized manufacturer, a space and the model.
        if (model.startsWith(manufacturer)) {
            deviceName = capitalize(model);
        } else {
            deviceName = capitalize(manufacturer) + " " + model;
        }
        return deviceName;
    }


    private static String capitalize(final String s) {
        // Upper-cases only the first character and leaves the rest as it is, so "acme" becomes
        // "Acme". Null or empty input gives "".
        if (s == null || s.length() == 0) {
            return "";
        }
        final char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getSystemVersion() {
        if (systemVersion != null) {
            return systemVersion;
        }
        systemVersion = Build.VERSION.RELEASE;
        return systemVersion;
    }

    /**
     * 获取屏幕宽度
     */
    public static String getScreenWidth() {
        // Not cached. Display.getSize reports the area available to the app, which can be smaller
        // than the panel when system bars are excluded. getTrueScreenWidth reports the physical
        // size instead.
        WindowManager wm = (WindowManager) AppManager.getInstance().getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            return String.valueOf(point.x);
        }
        return "";
    }

    /**
     * 获取屏幕高度
     */
    public static String getScreenHeight() {
        WindowManager wm = (WindowManager) AppManager.getInstance().getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            return String.valueOf(point.y);
        }
        return "";
    }

    /**
     * 获取屏幕物理宽度
     */
    public static int getTrueScreenWidth() {
        // On API 23 and above the width comes from the current display mode's physical width.
        // Older versions fall back to getRealSize, which also includes the area of system
        // decorations. Unlike getScreenWidth, this method does not check wm for null.
        WindowManager wm = (WindowManager) AppManager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            return wm.getDefaultDisplay().getMode().getPhysicalWidth();
        }
        Point outSize = new Point();
        wm.getDefaultDisplay().getRealSize(outSize);
        return outSize.x;
    }

    /**
     * 获取屏幕物理高度
     */
    public static int getTrueScreenHeight() {
        // Same approach as getTrueScreenWidth, but for the vertical dimension. This is the value
        // getDeviceInfo reports as height.
        WindowManager wm = (WindowManager) AppManager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);

        if (Build.VERSION.SDK_INT >= 23) {
            return wm.getDefaultDisplay().getMode().getPhysicalHeight();
        }

        Point outSize = new Point();
        wm.getDefaultDisplay().getRealSize(outSize);
        return outSize.y;
    }

    public static String getNetworkOperatorName() {
        if (opeType != null) {
            return opeType;
        }
        // The cache is set to "" before the lookup, so a missing TelephonyManager or an unmatched
        // SIM operator code still caches "". No later call then retries the lookup.
        opeType = "";
        TelephonyManager telManager = (TelephonyManager) AppManager.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) {
            return opeType;
        }
        String operator = telManager.getSimOperator();
        if (operator != null) {
            // getSimOperator returns the SIM's numeric operator code. Each listed code is mapped
            // to one of three fixed carrier names. Any other code, including an empty one, leaves
            // the result as "".
            switch (operator) {
                case "46000":
                case "46002":
                case "46007":
                case "46008":
                case "45412":
                    opeType = "中国移动";
                    break;
                case "46001":
                case "46006":
                case "46009":
                    opeType = "中国联通";
                    break;
                case "46003":
                case "46005":
                case "46011":
                case "45502":
                case "45507":
                    opeType = "中国电信";
                    break;
            }
        }
        return opeType;
    }



    /**
     * 获取网络类型，返回 int 0 没网络 1 wifi 2 2G 3 3G 4 4G
     */
    public static int getNetType() {
        // The result is cached after the first call. Later calls return the first answer even if
        // the device changes networks.
        if (netType != null) {
            return netType;
        }
        ConnectivityManager cm = (ConnectivityManager) AppManager.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            netType = 0;
            return netType;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            netType = 0;
            return netType;
        }
        // Wi-Fi maps to 1. Mobile maps to 2, 3 or 4 depending on the subtype. Any other connection
        // type, such as ethernet, maps to 0.
        int nType = info.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            //wifi
            netType = 1;
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = info.getSubtype();
            TelephonyManager mTelephony = (TelephonyManager)
                    AppManager.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephony == null) {
                netType = 0;
                return netType;
            }
            // LTE counts as 4 only when the device is not roaming. The listed 3G and 2G subtypes
            // map to 3 and 2. Anything that matches none of the lists, including LTE while
            // roaming, ends in the final else and is treated as 4.
            if (nSubType == TelephonyManager.NETWORK_TYPE_LTE && !mTelephony.isNetworkRoaming()) {
                //4G
                netType = 4;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSUPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B
                    || nSubType == TelephonyManager.NETWORK_TYPE_EHRPD
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSPAP && !mTelephony.isNetworkRoaming()) {
                //3G
                netType = 3;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                    || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                    || nSubType == TelephonyManager.NETWORK_TYPE_CDMA
                    || nSubType == TelephonyManager.NETWORK_TYPE_1xRTT
                    || nSubType == TelephonyManager.NETWORK_TYPE_IDEN && !mTelephony.isNetworkRoaming()) {
                //2G
                netType = 2;
            } else {
                //其他移动网络按4G处理
                netType = 4;
            }
        } else {
            netType = 0;
        }
        return netType;
    }

    /**
     * 获取当前已连接的 Wi-Fi 名称
     */
    public static String getCurrentWifiName() {
        if (wifiName != null) {
            return wifiName;
        }
        WifiManager wifiManager = (WifiManager) AppManager.getInstance().getContext()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            wifiName = "";
            return wifiName;
        }
        // When Wi-Fi is turned off, "" is cached here. The name is therefore not read again later
        // in the process, even after Wi-Fi is turned on.
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            wifiName = "";
            return wifiName;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getSSID wraps the name in double quotes when it is valid text, so all quote characters
        // are removed. For example, "\"home\"" becomes "home".
        wifiName = (wifiInfo == null) ? null : wifiInfo.getSSID().replace("\"", "");
        //未获取到SSID时返回空
        if (wifiName == null || "<unknown ssid>".equals(wifiName)) {
            wifiName = "";
        }
        return wifiName;
    }

    /**
     * 获取User-Agent
     */
    public static String getUserAgent() {
        // The empty string is the "not loaded" marker for the user agent. A failed lookup returns
        // "" without storing anything, so the next call tries again.
        if (userAgent.isEmpty()) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(AppManager.getInstance().getContext());
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return userAgent;
    }

    /**
     * 返回clientId
     */
    public static String getClientId() {
        // An empty stored value is treated as "no client id yet". Once a value is saved at the end
        // of this method, later calls return it directly and skip the derivation.
        String clientId = SharedPreferencesHelper.getString("CLIENTID");
        if (!clientId.isEmpty()) {
            return clientId;
        }
        //如果获取的oaid有效，取 oaid
        String oaid = SharedPreferencesHelper.getString("android_oaid");
        // Priority order: the MD5 of a valid stored OAID, then the MD5 of the Android ID joined
        // with the app package name, then the ud as it is. The same device can therefore get a
        // different id if the stored OAID changes before the first save.
        if (checkValidity(oaid)) {
            clientId = MD5Util.md5(oaid);
        } else {
            //如果获取的oaid无效，取 androidId + apkPackageName
            String androidId = getAndroidId();
            if (androidId == null || androidId.isEmpty()) {
                //如果androidId无效，取 ud
                clientId = getUd();
            } else {
                clientId = MD5Util.md5(androidId + PackageInfo.getApkPackageName());
            }
        }
        SharedPreferencesHelper.save("CLIENTID", clientId);
        return clientId;
    }

    /**
     * 检测字符串有效性
     */
    public static boolean checkValidity(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        // Dashes are removed, and the remainder is compared with a string of the same length made
        // only of '0' characters. For example, "0000-00" becomes "000000", matches, and gives
        // false, while "ab-12" becomes "ab12" and gives true. Null or empty input is always false.
        String newContent = content.replace("-", "");
        StringBuilder sb = new StringBuilder(newContent.length());
        for (int i = 0; i < newContent.length(); i++) {
            sb.append("0");
        }
        return !newContent.equals(sb.toString());
    }

    public static String getAndroidId() {
        if (androidId != null) {
            return androidId;
        }
        // A null result stays uncached, so the next call queries the setting again.
        androidId = Settings.System.getString(AppManager.getInstance().getContext()
                .getContentResolver(), Settings.System.ANDROID_ID);
        return androidId;
    }

    public static String getIMEI() {
        //android 9.0以上，取消IMEI 采集
        if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(AppManager.getInstance().getContext(),
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            return "";
        }
        // If getDeviceId returns null, imei stays null, and the next permitted call reads it
        // again.
        if (imei == null) {
            TelephonyManager telephonyManager = (TelephonyManager) AppManager.getInstance().getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        }
        return imei;
    }

    /**
     * 获取ud(设备唯一标识符)
     */
    public static String getUd() {
        if (ud != null) {
            return ud;
        }
        boolean writePermission = false;
        PackageManager pm = AppManager.getInstance().getContext().getPackageManager();
        // The permission is checked through PackageManager for this app's own package. When write
        // access is granted, the external-storage source in UDIDUtil is used. Otherwise the
        // internal one is used. The first result is cached either way.
        int permission = pm.checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                AppManager.getInstance().getContext().getPackageName());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            writePermission = true;
        }
        if (writePermission) {
            ud = UDIDUtil.getExternalStorageUd();
        } else {
            ud = UDIDUtil.getInternalStorageUd();
        }
        return ud;
    }

    public static String getCpuModel() {
        if (cpu != null) {
            return cpu;
        }
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader reader = new BufferedReader(fr);
            String line;
            // Stops at the first line containing "Hardware". split(":")[1] keeps the text between
            // the first and second colon, including any leading space. For example, "Hardware\t:
            // abc" yields " abc".
            while ((line = reader.readLine()) != null) {
                if (line.contains("Hardware")) {
                    cpu = line.split(":")[1];
                    break;
                }
            }
            // A file with no Hardware line caches "", so /proc/cpuinfo is read at most once per
            // process.
            if (cpu == null) {
                cpu = "";
            }
            reader.close();
        } catch (IOException e) {
            cpu = "";
            Log.e(e.toString());
        }
        return cpu;
    }

    /**
     * 检测模拟器
     */
    public static String checkIsEmulator() {
        if (isEmulator != null) {
            return isEmulator;
        }
        // The result is cached as the string "1" or "0" rather than a boolean, because
        // getDeviceInfo sends it in that string form.
        if (EmulatorCheckUtil.getSingleInstance().isEmulator()) {
            isEmulator = "1";
        } else {
            isEmulator = "0";
        }
        return isEmulator;
    }

    public static long getRamSize() {
        if (ramSize != 0) {
            return ramSize;
        }
        ActivityManager am = (ActivityManager) AppManager.getInstance().getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager returns 0 without caching, so a later call tries again.
        if (am == null) {
            return 0;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // totalMem is in bytes. Dividing twice by UNIT gives MiB, which is then rounded up to the
        // next bucket from 2048 to 131072. For example, 3800 MiB reports as 4096, and 5000 reports
        // as 6144. Values above 131072 are returned unrounded.
        ramSize = info.totalMem / UNIT / UNIT;
        if (2048 >= ramSize && ramSize > 0) {
            ramSize = 2048;
        } else if (4096 >= ramSize && ramSize > 2048) {
            ramSize = 4096;
        } else if (6144 >= ramSize && ramSize > 4096) {
            ramSize = 6144;
        } else if (8192 >= ramSize && ramSize > 6144) {
            ramSize = 8192;
        } else if (16384 >= ramSize && ramSize > 8192) {
            ramSize = 16384;
        } else if (32768 >= ramSize && ramSize > 16384) {
            ramSize = 32768;
        } else if (65536 >= ramSize && ramSize > 32768) {
            ramSize = 65536;
        } else if (131072 >= ramSize && ramSize > 65536) {
            ramSize = 131072;
        }
        return ramSize;
    }


    public static long getAvailableRamSize() {
        if (availableRamSize != 0) {
            return availableRamSize;
        }
        ActivityManager am = (ActivityManager) AppManager.getInstance().getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        // Converted to MiB the same way as the total but not rounded into buckets. Because any
        // non-zero value is cached, later calls keep returning this first reading instead of
        // current free memory.
        availableRamSize = outInfo.availMem / UNIT / UNIT;
        return availableRamSize;
    }

    public static String getIp() {
        if (ip != null) {
            return ip;
        }
        ConnectivityManager conMann = (ConnectivityManager) AppManager.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMann == null) {
            ip = "";
            return ip;
        }
        // A connected mobile network takes precedence over Wi-Fi. If neither is connected, ip
        // stays null, so null is returned and the lookup repeats on the next call.
        NetworkInfo mobileNetworkInfo = conMann.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetworkInfo = conMann.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
            ip = getLocalIpAddress();
        } else if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) AppManager.getInstance().getContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                ip = "";
                return ip;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            ip = intToIp(ipAddress);
        }
        return ip;
    }

    private static String getLocalIpAddress() {
        try {
            if (localIpAddress != null) {
                return localIpAddress;
            }
            // Walks every interface and returns the first non-loopback IPv4 address found. Both
            // that address and the "" fallback are cached, including the "" produced when
            // enumeration throws.
            List<NetworkInterface> niList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : niList) {
                List<InetAddress> iaList = Collections.list(ni.getInetAddresses());
                for (InetAddress address : iaList) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        localIpAddress = address.getHostAddress();
                        return localIpAddress;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("localip", e.toString());
        }
        localIpAddress = "";
        return localIpAddress;
    }


    private static String intToIp(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }


    /**
     * 获取oaid，结果在主线程回调；华为设备获取失败时改用华为广告标识
     */
    public static void getOAID(IOAIDGetter iOAID) {
        // The DeviceID library delivers its answer through IGetter. Every branch here either posts
        // the result to the callback through ThreadPoolUtil.runOnUiThread or hands off to
        // getHuaWeiOaId, which posts on its own.
        DeviceID.getOAID(AppManager.getInstance().getContext(), new IGetter() {
            @Override
            public void onOAIDGetComplete(String oaid) {
                // When isHuawei() is true, an empty result or the all-zero OAID_ERROR value
                // triggers the second lookup. On other devices, the result from the first source
                // is passed through unchanged, whatever its value.
                if (isHuawei() && (TextUtils.isEmpty(oaid) || OAID_ERROR.equals(oaid))) {
                    getHuaWeiOaId(iOAID);
                } else {
                    ThreadPoolUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iOAID.onOAIDGetComplete(oaid);
                        }
                    });
                }
            }

            @Override
            public void onOAIDGetError(final Exception error) {
                // Errors are also retried through the second source when isHuawei() is true. Only
                // on other devices does the original exception reach the caller.
                if (isHuawei()) {
                    getHuaWeiOaId(iOAID);
                } else {
                    ThreadPoolUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iOAID.onOAIDGetError(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * The value getHuaWeiOaId reports through onOAIDGetComplete when the second source returns
     * nothing usable. getOAID also compares against it to decide whether the first source's answer
     * needs that second lookup.
     */
    private static final String OAID_ERROR = "00000000-0000-0000-0000-000000000000";

    private static void getHuaWeiOaId(final IOAIDGetter iOAID) {
        // The ad-id query runs as a task on the ThreadPoolUtil executor, and every outcome is
        // posted back through runOnUiThread. The caller therefore always gets exactly one
        // callback, either complete or error.
        ThreadPoolUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("getHuaWeiOaId start");
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(AppManager.getInstance().getContext());
                    // When info is null or limit-ad-tracking is enabled, no id is read. The caller
                    // receives OAID_ERROR through onOAIDGetComplete instead of an error callback.
                    if (info != null && !info.isLimitAdTrackingEnabled()) {
                        final String oaId = info.getId();
                        Log.d("getHuaWeiOaId:" + oaId);
                        ThreadPoolUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                iOAID.onOAIDGetComplete(oaId);
                            }
                        });
                    } else {
                        Log.d("getHuaWeiOaId:" + OAID_ERROR);
                        ThreadPoolUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                iOAID.onOAIDGetComplete(OAID_ERROR);
                            }
                        });
                    }
                } catch (final Exception e) {
                    Log.e("getHuaWeiOaId:" + e.getMessage());
                    ThreadPoolUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iOAID.onOAIDGetError(e);
                        }
                    });
                }
            }
        });
    }

    private static boolean isDeviceRooted() {
        String su = "su";
        // Returns true as soon as a file named su exists in any of these fixed directories.
        // getDeviceInfo reports the result under the key jbk as 1 or 0.
        String[] locations = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/system/sbin/",
                "/usr/bin/", "/vendor/bin/"};
        for (String location : locations) {
            if (new File(location + su).exists()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Android 设备常规设备信息
     */
    public static String getCommonDeviceInfo() {
        // Build.BOARD is appended twice, and TimeUtil.unixTime() is appended last. The returned
        // string therefore changes whenever that time value changes, and it is not cached.
        return Build.MANUFACTURER + Build.BOARD + Build.MODEL
                + Build.DEVICE + Build.PRODUCT + Build.BOARD + TimeUtil.unixTime();
    }

    private static String getLocalLanguage() {
        Locale locale;
        // On Android N and above, the first entry of the user's locale list is used. Older
        // versions use the JVM default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        if (locale == null) {
            return "en-us";
        }
        // Language and country are lower-cased and joined with a dash. For example, a zh/CN locale
        // gives "zh-cn". An empty country leaves a trailing dash, as in "en-".
        return locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toLowerCase();
    }


    private static String getMac() {
        if (macAddress != null) {
            return macAddress;
        }
        // From Android M on, the address is read from the network interfaces instead of WifiInfo.
        // Below M, a null WifiInfo gives the fixed placeholder "02:00:00:00:00:00".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getMacMoreThanM();
        }
        WifiManager wifiManager = (WifiManager) AppManager.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            macAddress = wifiInfo.getMacAddress();
        } else {
            macAddress = "02:00:00:00:00:00";
        }
        return macAddress;
    }

    /**
     * 6.0以上 获取mac地址
     */
    private static String getMacMoreThanM() {
        try {
            if (macAddress != null) {
                return macAddress;
            }
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface networkInterface = enumeration.nextElement();
                // Interfaces without a hardware address are skipped. Each byte is written as two
                // upper-case hex digits followed by a colon, and the last colon is then removed.
                // For example, bytes 0x0A and -1 give "0A:FF".
                byte[] arrayOfByte = networkInterface.getHardwareAddress();
                if (arrayOfByte == null || arrayOfByte.length == 0) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : arrayOfByte) {
                    builder.append(String.format("%02X:", b));
                }
                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                macAddress = builder.toString();
                // Only an interface named wlan0 returns its own address. If the loop ends without
                // reaching wlan0, any address stored along the way is overwritten below with the
                // placeholder, and that placeholder is cached.
                if (networkInterface.getName().equals("wlan0")) {
                    return macAddress;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        macAddress = "02:00:00:00:00:00";
        return macAddress;
    }

    /**
     * 返回当前的ip地址
     */
    private static String getIpAddress() {
        if (ipAddress != null) {
            return ipAddress;
        }

        WifiManager wifiManager = (WifiManager) AppManager.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        //获取32位整型IP地址
        int ipAddr = wifiInfo.getIpAddress();

        //返回整型地址转换成“*.*.*.*”地址
        ipAddress = ((ipAddr & 0xff) + "." +
                (ipAddr >> 8 & 0xff) + "." +
                (ipAddr >> 16 & 0xff) + "." +
                (ipAddr >> 24 & 0xff));
        return ipAddress;
    }

    /**
     * 获取所连接路由器的Mac
     */
    private static String getBssid() {
        if (bssid != null) {
            return bssid;
        }

        WifiManager wifiManager = (WifiManager) AppManager.getInstance().getContext()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getBSSID can itself return null. In that case bssid stays null, and the next call
        // queries again.
        bssid = (wifiInfo != null) ? wifiInfo.getBSSID() : "02:00:00:00:00:00";


        return bssid;
    }

    /**
     * These Build field getters read the value directly on every call, with no cache.
     */
    public static String getBoard() {
        return Build.BOARD;
    }

    public static String getFinger() {
        return Build.FINGERPRINT;
    }

    public static String getDisplay() {
        return Build.DISPLAY;
    }

    public static String getBuildId() {
        return Build.ID;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getRadio() {
        return Build.getRadioVersion();
    }

    public static String getDefaultInputMethod() {
        if (defaultInputMethod != null) {
            return defaultInputMethod;
        }
        defaultInputMethod = "";
        // The setting holds a component name of the form package/class. Only the part before the
        // slash is used to look up the app label. A failed lookup leaves the "" set above, and
        // that "" is cached.
        String mDefaultInputMethodCls = Settings.Secure.getString(AppManager.getInstance().getContext().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        if (!TextUtils.isEmpty(mDefaultInputMethodCls)) {
            String defaultInputMethodPkg = mDefaultInputMethodCls.split("/")[0];
            try {
                PackageManager pm = AppManager.getInstance().getContext().getPackageManager();
                defaultInputMethod = pm.getApplicationLabel(pm.getApplicationInfo(defaultInputMethodPkg, PackageManager.GET_META_DATA)).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultInputMethod;
    }

    @SuppressLint("WrongConstant")
    public static String getDefaultBrowser() {
        if (defaultBrowser != null) {
            return defaultBrowser;
        }
        // Lists the activities that can open an http URL as browsable. The label of the first
        // entry in that list is taken. The list is not filtered by any preferred-app setting. An
        // empty list or a failed label lookup caches "".
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setDataAndType(Uri.parse("http://"), null);
        List<ResolveInfo> resolveInfoList = AppManager.getInstance().getContext().getPackageManager()
                .queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        if (!resolveInfoList.isEmpty()) {
            try {
                PackageManager pm = AppManager.getInstance().getContext().getPackageManager();
                defaultBrowser = pm.getApplicationLabel(pm.getApplicationInfo(resolveInfoList.get(0).activityInfo.packageName, PackageManager.GET_META_DATA)).toString();
                return defaultBrowser;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        defaultBrowser = "";
        return defaultBrowser;
    }

    @SuppressLint("MissingPermission")
    public static JSONObject getLocation() {
        Context context = AppManager.getInstance().getContext();
        // Only coarse location permission is checked, and only the network provider's last known
        // fix is read. No new fix is requested, so the result can be stale or null.
        int locationPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return null;
            }
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                return null;
            }
            JSONObject loc = new JSONObject();
            try {
                // Formatting with Locale.US guarantees a dot as the decimal separator, so
                // parseDouble can read the text back. For example, 116.40739 becomes "116.41" and
                // then 116.41. Coordinates are kept to two decimal places.
                loc.put("lng", Double.parseDouble(String.format(Locale.US, "%.2f", location.getLongitude())));
                loc.put("lat", Double.parseDouble(String.format(Locale.US, "%.2f", location.getLatitude())));
                return loc;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static boolean isSupportMagnetic() {
        if (supportMagnetic != null) {
            return supportMagnetic;
        }
        SensorManager sensorManager = (SensorManager) AppManager.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        // An empty or null sensor list caches false. The answer is computed once per process.
        supportMagnetic = !(sensorList == null || sensorList.isEmpty());
        return supportMagnetic;
    }

    public static boolean isSupportGyroscope() {
        if (supportGyroscope != null) {
            return supportGyroscope;
        }
        SensorManager sensorManager = (SensorManager) AppManager.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
        supportGyroscope = !(sensorList == null || sensorList.isEmpty());
        return supportGyroscope;
    }

    public static boolean isSupportMicrophone() {
        if (supportMicrophone != null) {
            return supportMicrophone;
        }
        // Presence is decided by the package manager's feature flag rather than by opening any
        // audio device.
        supportMicrophone = AppManager.getInstance().getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        return supportMicrophone;
    }

    /**
     * 手机ROM总大小(单位:M)
     */
    public static long getRomSize() {
        // Not cached. The total size of the data partition is converted to MiB and rounded up to
        // the next bucket from 8192 to 2097152. For example, 113000 MiB reports as 131072. A zero
        // size or one above 2097152 is returned unrounded.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long romSize = totalBlocks * blockSize / UNIT / UNIT;
        if (8192 >= romSize && romSize > 0) {
            romSize = 8192;
        } else if (16384 >= romSize && romSize > 8192) {
            romSize = 16384;
        } else if (32768 >= romSize && romSize > 16384) {
            romSize = 32768;
        } else if (65536 >= romSize && romSize > 32768) {
            romSize = 65536;
        } else if (131072 >= romSize && romSize > 65536) {
            romSize = 131072;
        } else if (262144 >= romSize && romSize > 131072) {
            romSize = 262144;
        } else if (524288 >= romSize && romSize > 262144) {
            romSize = 524288;
        } else if (1048576 >= romSize && romSize > 524288) {
            romSize = 1048576;
        } else if (2097152 >= romSize && romSize > 1048576) {
            romSize = 2097152;
        }
        return romSize;
    }

    /**
     * 获取手机可用ROM
     */
    public static long getAvailableRomSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // The block count times the block size is computed in long arithmetic before dividing by
        // 1048576.0. For example, 5000000 blocks of 4096 bytes is 20480000000 bytes, or 19531.25
        // MiB, which rounds to 19531.
        double availableMem = availableBlocks * blockSize / 1048576.0d;
        return Math.round(availableMem);
    }


    /**
     * 判断华为手机
     */
    public static boolean isHuawei() {
        // 优先判断brand
        try {
            // The brand comparison ignores case and needs no reflection. Only when it fails is a
            // vendor build-version class looked up by name.
            if (Build.BRAND.equalsIgnoreCase("huawei")) {
                return true;
            }

            // 检测emui版本
            Class<?> buildExClass = Class.forName("com.huawei.android.os.BuildEx$VERSION");
            // Reads a static int field from the vendor class, and any value above 0 counts as a
            // match. Any exception, such as the class being absent on other devices, is swallowed
            // and gives false.
            Object emuiObject = buildExClass.getDeclaredField("EMUI_SDK_INT").get(null);
            if (emuiObject != null) {
                int emuiVersion = (Integer) emuiObject;
                if (emuiVersion > 0) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }


    public static JsonObject getDeviceInfo() {
        JsonObject device = new JsonObject();
        device.addProperty("op", getNetworkOperatorName());
        // Most values come from the cached getters above, so repeated calls mostly reuse the first
        // results. Screen sizes and ROM size are computed again each time.
        device.addProperty("jbk", isDeviceRooted() ? 1 : 0);
        device.addProperty("clientid", getClientId());
        device.addProperty("udid", getUd());
        device.addProperty("did", DeviceIdUtils.getInstance().getDeviceId());
        // The short display name of the default time zone is reduced to its offset. For example,
        // "GMT+08:00" becomes "+08", while a half-hour zone such as "GMT+05:30" stays "+05:30".
        device.addProperty("tz", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
                .replace("GMT", "")
                .replace(":00", ""));
        device.addProperty("lang", getLocalLanguage());
        device.addProperty("width", getTrueScreenWidth());
        device.addProperty("height", getTrueScreenHeight());
        device.addProperty("mac", getMac());
        // The internal code is re-mapped for this payload. Wi-Fi (1) is sent as 2, any mobile code
        // from 2 to 4 is sent as 1, and no network is sent as 0.
        if (getNetType() == 1) {
            device.addProperty("net", 2);
        } else if (getNetType() == 2 || getNetType() == 3 || getNetType() == 4) {
            device.addProperty("net", 1);
        } else {
            device.addProperty("net", 0);
        }
        device.addProperty("devicename", getDeviceName());
        device.addProperty("os", "1");
        device.addProperty("systemversion", Build.VERSION.RELEASE);
        device.addProperty("apil", Build.VERSION.SDK_INT);
        device.addProperty("idfa", "");
        device.addProperty("idfv", "");
        device.addProperty("idfd", "");
        device.addProperty("androidid", getAndroidId());
        // Reads the value saved under the android_oaid key, the same one getClientId uses, instead
        // of running the asynchronous getOAID lookup.
        device.addProperty("oaid", SharedPreferencesHelper.getString("android_oaid"));
        device.addProperty("imei", getIMEI());
        device.addProperty("ip", getIpAddress());
        device.addProperty("wn", getCurrentWifiName());
        device.addProperty("bssid", getBssid());
        device.addProperty("brand", Build.BRAND);
        device.addProperty("factory", Build.MANUFACTURER);
        device.addProperty("ua", getUserAgent());
        device.addProperty("emulator", checkIsEmulator());
        device.addProperty("cpu_model", getCpuModel());
        // This is the number of processors available to the JVM at call time, which can change
        // while the app runs.
        device.addProperty("cpu_amount", Runtime.getRuntime().availableProcessors());
        device.addProperty("rom_size", getRomSize());
        device.addProperty("ram_size", getRamSize());
        return device;
    }
}
