/*
 * Keeps a cached code string for the current network type and refreshes it whenever the system
 * broadcasts a connectivity change. getNetworkType() fills the cache on first use and, on its
 * first call only, registers the receiver with ContextHolder's context; later calls return the
 * cached value, which the receiver keeps current through detectNetworkType.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provide capability of obtaining network status.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class NetworkStatus {

    /**
     * '-100' marks the cache as never filled; detectNetworkType always replaces it, so
     * getNetworkType detects on first use only.
     */
    private static String cachedType = "-100";

    /**
     * Guards receiver registration so it happens at most once per process.
     */
    private static AtomicBoolean registered = new AtomicBoolean(false);

    public static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored; only the connectivity change action
            // triggers a new detection.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.equals(action, "android.net.conn.CONNECTIVITY_CHANGE")) {
                onConnectivityChanged();
            }
        }
    };

    static void onConnectivityChanged() {
        detectNetworkType();
    }

    /**
     * Get network type.
     * @return Network type.
     */
    public static String getNetworkType() {
        if (TextUtils.equals(cachedType, "-100")) {
            detectNetworkType();
        }
        // getAndSet flips the flag before registering, so a failed registration is logged and
        // never retried.
        if (!registered.getAndSet(true)) {
            try {
                Context context = ContextHolder.getContext();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                context.registerReceiver(connectivityReceiver, filter);
            } catch (Exception ex) {
                Logger.d("ssp_sdk", "NetworkStatus registerNetworkCallback:", ex);
            }
        }
        return cachedType;
    }

    /**
     * detect the network type.
     */
    private static void detectNetworkType() {
        // '0' remains the result when there is no manager, no active network, an exception, or a
        // network type not matched below.
        String apnType = "0";
        Context context = ContextHolder.getContext();
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == cm) {
                cachedType = apnType;
                return;
            }

            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
            if (null == activeNetInfo) {
                cachedType = apnType;
                return;
            }

            int networkType = activeNetInfo.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                apnType = "1";
                // Wi-Fi also refreshes the Wi-Fi details held by DeviceInfo.
                DeviceInfo.getInstance().updateWifiInfo();
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                // kept for mobile types that are not mapped below
                apnType = "14";
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (null != tm) {
                    // A missing TelephonyManager leaves '14'. Each listed radio technology maps to
                    // its own code string, except IWLAN and NR, which share '20'.
                    switch (tm.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            apnType = "2";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            apnType = "3";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            apnType = "4";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            apnType = "8";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            apnType = "9";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            apnType = "10";
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            apnType = "11";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            apnType = "5";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            apnType = "6";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            apnType = "7";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            apnType = "16";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            apnType = "13";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            apnType = "15";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            apnType = "12";
                            break;
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            apnType = "17";
                            break;
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            apnType = "18";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case TelephonyManager.NETWORK_TYPE_NR:
                            apnType = "20";
                            break;
                        default:
                            break;
                    }
                }
            } else if (networkType == ConnectivityManager.TYPE_BLUETOOTH) {
                apnType = "25";
            } else if (networkType == ConnectivityManager.TYPE_VPN) {
                apnType = "26";
            }
        } catch (Exception ex) {
            Logger.d("ssp_sdk", "get APN Type error. ", ex);
        }
        // Written even after an exception, so the cache never stays at '-100' once a detection has
        // run.
        cachedType = apnType;
    }
}
