/*
 * Starts and stops an Android local-only Wi-Fi hotspot and shows its details in a view the caller
 * passes in. turnOnHotspot checks the permission that depends on the Android version: nearby
 * devices from API 33, or fine location plus GPS below it. startLocalOnlyHotspot then asks
 * WifiManager for a reservation, and its callbacks, run on the given Handler, store the IP, SSID
 * and password two seconds later and refresh the view. The singleton holds the reservation and
 * those strings, which setHotspotText renders and isHotspotState reads. disableWifiAp clears them
 * and closes the reservation, while disableHotspot only resets the progress bar and switch.
 */
package kr.co.tordevex.myps2.ftp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import kr.co.tordevex.myps2.R;
import kr.co.tordevex.myps2.utilsmy.Utils;

public class APManager {
    private static APManager m_apManager = null;
    private final LocationManager m_locationManager;
    private final WifiManager m_wifiManager;
    /**
     * Set in onStarted and closed by onFailed or disableWifiAp; the local-only hotspot stays up
     * only while this reservation is open.
     */
    private WifiManager.LocalOnlyHotspotReservation m_hotspotReservation;
    /**
     * All three are set to "" when a start begins or disableWifiAp runs, and are filled only by
     * the delayed step in onStarted.
     */
    private String m_sz_hostip, m_sz_ssid, m_sz_password;

    /**
     * The instance is built from the first context passed in; contexts passed on later calls are
     * ignored.
     */
    public static APManager getApManager(Context context) {

        if (m_apManager == null) {
            m_apManager = new APManager(context);
        }
        return m_apManager;
    }

    /**
     * True only after onStarted's delayed step has stored a non-empty SSID and password. onStopped
     * does not clear them, so this can stay true after the system stops the hotspot.
     */
    public boolean isHotspotState() {
        return (!TextUtils.isEmpty(m_sz_ssid) && !TextUtils.isEmpty(m_sz_password));
    }

    /**
     * Keeps the location and Wi-Fi system services from the first context for the life of the
     * singleton.
     */
    private APManager(Context context) {
        m_locationManager = (LocationManager) (context.getSystemService(Context.LOCATION_SERVICE));
        m_wifiManager = (WifiManager) (context.getSystemService(Context.WIFI_SERVICE));
    }

    public String getHostIp() {
        return this.m_sz_hostip;
    }

    /**
     * Drives the switch and progress bar inside p_view. Every path that does not start the hotspot
     * calls disableHotspot, which returns the switch to off and enabled.
     */
    public void turnOnHotspot(Activity activity, @Nullable View p_view, Handler p_handler) {
        Context context = activity.getApplicationContext();
        setProgressBar(p_view, View.VISIBLE);
        // Cleared first so that isHotspotState reports false until the new start succeeds.
        this.m_sz_hostip = "";
        this.m_sz_ssid = "";
        this.m_sz_password = "";
        // Wi-Fi is switched off only below API 29. From 29 to 32 it is left as it is, and from 33
        // on it is not touched.
        if (Build.VERSION.SDK_INT < 33 && this.m_wifiManager.isWifiEnabled()) {
            if (Build.VERSION.SDK_INT < 29) {
                this.m_wifiManager.setWifiEnabled(false);
            }
        }
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkNearbyPermission(context)) {
                startLocalOnlyHotspot(p_view, p_handler);
            } else {
                // True when the user has already refused the permission once. A dialog then
                // explains why it is needed and offers the app's details settings page instead of
                // asking again; "not now" just dismisses it.
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.NEARBY_WIFI_DEVICES)) {
                    String message;
                    if (Utils.getLanguageKo()) {
                        message = "권한(근처 기기)이 거부되었습니다.\nWi-Fi를 통해 근처 기기에 연결하려면 액세스할 수 있어야합니다.\n사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.";
                    } else {
                        message = "Permission(Nearby devices) is denied.\nTo connect to a nearby device over Wi-Fi, you must have access.\nIf you want to use it, you need to manually grant the permission in the settings.";
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.str_permission_title);
                    builder.setMessage(message);
                    builder.setNegativeButton(R.string.str_permission_settings, (dialog, which) -> {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Utils.ShowToast(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
                        }
                    });
                    builder.setNeutralButton(R.string.str_permission_notnow, (dialog, which) -> {

                    });
                    builder.show();
                } else {
                    // The grant result arrives later through the activity, so this call neither
                    // waits for it nor starts the hotspot.
                    Utils.RequestPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, 120);
                }
                disableHotspot(p_view);
            }
        } else {
            // Below API 33 the hotspot needs both the fine location permission and the GPS
            // provider on. With GPS off, location settings open whatever the permission state; the
            // permission is requested only when GPS is on.
            boolean isGPSEnabled = m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (checkLocationPermission(context) && isGPSEnabled) {
                startLocalOnlyHotspot(p_view, p_handler);
            } else if (!isGPSEnabled) {
                Utils.StartActivity(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                disableHotspot(p_view);
                Utils.ShowToast("Turn on GPS", Toast.LENGTH_LONG);
            } else {
                Utils.RequestPermissions(Manifest.permission.ACCESS_FINE_LOCATION, 12);
                disableHotspot(p_view);
            }
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startLocalOnlyHotspot(@Nullable View p_view, Handler p_handler) {
        try {
            m_wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    super.onStarted(reservation);
                    m_hotspotReservation = reservation;
                    // Deprecated 방식으로 SSID & Password 가져오기
                    p_handler.postDelayed(() -> {
                        // This runs 2000 ms after onStarted. If the configuration is null, the
                        // SSID read inside the try throws after the IP has been stored, so SSID
                        // and password stay empty and isHotspotState stays false.
                        WifiConfiguration config = reservation.getWifiConfiguration();

                        try {
                            // The IP comes from scanning network interfaces, not from the
                            // reservation.
                            m_sz_hostip = getAnyHotspotIp();
                            m_sz_ssid = config.SSID;
                            m_sz_password = config.preSharedKey;
                        } catch (Exception e) {
                            Utils.ShowToast(e.toString(), Toast.LENGTH_LONG);
                        }
                        setHotspotText(p_view);
                        setProgressBar(p_view, View.GONE);
                    }, 2000);
                }

                @Override
                public void onFailed(int p_reason) {
                    super.onFailed(p_reason);
                    // Drops any reservation kept from an earlier start. Because turnOnHotspot
                    // cleared the strings, setHotspotText then hides the address block.
                    if (m_hotspotReservation != null) {
                        m_hotspotReservation.close();
                        m_hotspotReservation = null;
                    }
                    setHotspotText(p_view);
                    disableHotspot(p_view);
                    // These two reasons mean the system refused because of tethering policy or a
                    // conflicting Wi-Fi mode, so the tethering screen of the system Settings app
                    // is opened. Any other code is shown by its number.
                    if (p_reason == WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED || p_reason == WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE) {
                        // Device settings must be opened to enable or disable hotspot.
                        Utils.ShowToast("Disables the hotspot", Toast.LENGTH_LONG);
                        Intent intent = new Intent();
                        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
                        Utils.StartActivity(intent);
                    } else {
                        Utils.ShowToast(String.format("error_unknown : startLocalOnlyHotspot(%d)", p_reason),
                                Toast.LENGTH_LONG);
                    }
                }

                @Override
                public void onStopped() {
                    // Only resets the switch; the stored strings and the reservation field are
                    // left as they are.
                    super.onStopped();
                    disableHotspot(p_view);
                }
            }, p_handler);
        } catch (Exception e) {
            Utils.ShowToast(e.toString(), Toast.LENGTH_LONG);
            disableHotspot(p_view);
        }
    }

    /**
     * p_value is a View visibility constant. A null view, or a layout without pb_circle, is
     * skipped.
     */
    private void setProgressBar(
            @Nullable View p_view,
            int p_value) {
        if (p_view != null) {
            ProgressBar pb_circle = p_view.findViewById(R.id.pb_circle);
            if (pb_circle != null) {
                pb_circle.setVisibility(p_value);
            }
        }
    }
    /**
     * Full stop: clears the strings, blanks the views and closes the reservation, ignoring errors
     * from close. It does not change the switch's checked state.
     */
    @SuppressLint("MissingPermission")
    public void disableWifiAp(@Nullable View p_view) {
        // stop hotspot(tether)
        this.m_sz_hostip = "";
        this.m_sz_ssid = "";
        this.m_sz_password = "";
        setHotspotText(p_view);
        setProgressBar(p_view, View.GONE);
        try {
            if (m_hotspotReservation != null) {
                m_hotspotReservation.close();
                m_hotspotReservation = null;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Resets only the UI to off and enabled; it neither clears the stored strings nor closes the
     * reservation.
     */
    public void disableHotspot(@Nullable View p_view) {
        setProgressBar(p_view, View.GONE);
        if (p_view != null) {
            try {
                SwitchCompat hotspotSwitch = p_view.findViewById(R.id.switch_hotspot);
                if (hotspotSwitch != null) {
                    hotspotSwitch.setChecked(false);
                    hotspotSwitch.setEnabled(true);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Renders the current strings into the view. If ll_hostip is missing, the resulting exception
     * is swallowed and none of the views after it are updated.
     */
    public void setHotspotText(@Nullable View p_view) {
        if (p_view != null) {
            try {
                LinearLayout layout_ap = p_view.findViewById(R.id.ll_hostip);
                if (TextUtils.isEmpty(this.m_sz_hostip)) {
                    layout_ap.setVisibility(View.GONE);
                } else {
                    layout_ap.setVisibility(View.VISIBLE);
                }
                TextView tv_hostip = p_view.findViewById(R.id.tv_hostip);
                if (tv_hostip != null) {
                    tv_hostip.setText(this.m_sz_hostip);
                }

                TextView tv_ssid = p_view.findViewById(R.id.tv_ssid);
                if (tv_ssid != null) {
                    tv_ssid.setText(this.m_sz_ssid);
                }

                TextView tv_passwd = p_view.findViewById(R.id.tv_passwd);
                if (tv_passwd != null) {
                    tv_passwd.setText(this.m_sz_password);
                }

                ImageView iv_hotspot_barcode = p_view.findViewById(R.id.iv_hotspot_barcode);
                if (iv_hotspot_barcode != null) {
                    // An empty SSID means there is no hotspot, so the previous QR bitmap is
                    // recycled and removed.
                    if (TextUtils.isEmpty(this.m_sz_ssid)) {
                        MyFtpUtils.recycleBarcodeBitmap(iv_hotspot_barcode);
                        iv_hotspot_barcode.setImageBitmap(null);
                    } else {
                        // Wi-Fi network QR payload: for SSID "ap" and password "pw1" the text is
                        // "WIFI:T:WPA;S:ap;P:pw1;H:false;", rendered with 512 as the size
                        // argument.
                        String text = String.format("WIFI:T:WPA;S:%s;P:%s;H:false;", m_sz_ssid, m_sz_password);
                        iv_hotspot_barcode.setImageBitmap(MyFtpUtils.setBarcodeBitmap(text, 512));
                    }
                }
                SwitchCompat hotspotSwitch = p_view.findViewById(R.id.switch_hotspot);
                if (hotspotSwitch != null) {
                    hotspotSwitch.setEnabled(true);
                }
            } catch (Exception ignore) {
            }
        }
    }



    private String getWifiConfigurationSecurity(WifiConfiguration wifiConf) {

        if (wifiConf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            // WEP: WEP40 or WEP104 group cipher set, but no CCMP
            if (!wifiConf.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP)
                    && (wifiConf.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40)
                    || wifiConf.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104))) {

                return "WEP";
            } else {
                return "Open";
            }
        } else if (wifiConf.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
            return "WPA2";
        } else if (wifiConf.allowedKeyManagement.get(4)) {
            return "WPA3";
        } else if (wifiConf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
            return "WPA-EAP";
        } else if (wifiConf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {

            return "IEEE8021X";
        } else if (wifiConf.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) {
            return "WPA";
        } else {

            return "Open";
        }
    }

    private void setWifiApEnabled(WifiConfiguration configuration, boolean enabled) throws Exception {
        Method method = m_wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        method.invoke(m_wifiManager, configuration, enabled);
    }

    private boolean checkLocationPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkNearbyPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getAnyHotspotIp() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.isUp() && !intf.isLoopback()) {
                    String interfaceName = intf.getName().toLowerCase();
                    // Hotspot interface patterns - wlan0 is WiFi, others might be hotspot
                    if ((interfaceName.contains("wlan") || interfaceName.contains("ap"))
                            && !interfaceName.equals("wlan0")) {
                        // Interfaces and addresses are taken in the order the system lists them,
                        // so when several qualify the first one listed wins.
                        for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                            if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                                String ip = addr.getHostAddress();
                                Log.d("HOTSPOT_FOUND", "인터페이스: " + interfaceName + " | IP: " + ip);
                                return ip;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "127.0.0.1"; // Loopback address if no hotspot interface found
    }

    public void close() {
    }
}
