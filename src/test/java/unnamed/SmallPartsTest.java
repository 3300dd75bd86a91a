/*
 * Robolectric tests of SDK parts that need the Android runtime: multipart upload against a
 * TestServer, NetworkStatus following connectivity broadcasts, ROM detection from system
 * properties, and the ready and log switches in SdkSettings. Each test sets up the shadow state it
 * reads. Where earlier tests may have filled static caches, the test resets them by reflection
 * first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    @Test
    public void multipartPostSendsFilesAndFields() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File full = new File(dir, "full.bin");
        Files.write(full.toPath(), "PAYLOAD".getBytes());
        File empty = new File(dir, "empty.bin");
        Files.write(empty.toPath(), new byte[0]);
        // Three files (one with content, one empty, one that does not exist) plus a field with a
        // value and a blank one.
        UploadRequest request = new UploadRequest();
        request.addFile(full, "log", "a.txt");
        request.addFile(empty, "emptyfile", "e.txt");
        request.addFile(new File(dir, "gone.bin"), "gonefile", "g.txt");
        request.addFormField("k", "v");
        request.addFormField("blank", "");
        MultipartUploader uploader = new MultipartUploader();
        String url;
        try (TestServer server = new TestServer().put("/up", "done")) {
            url = server.url("/up");
            assertEquals("done", uploader.post(url, request));
            String body = server.bodies.get("POST /up");
            // The non-empty file goes out as an octet-stream part with its field name, file name
            // and bytes.
            assertTrue(body, body.contains("name=\"log\"; filename=\"a.txt\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\nPAYLOAD\r\n"));
            assertTrue(body, body.contains("name=\"k\"\r\n\r\nv\r\n") && body.endsWith("--\r\n"));
            // The empty and missing files and the blank field are left out of the body entirely.
            assertFalse(body, body.contains("emptyfile") || body.contains("gonefile") || body.contains("blank"));
            // A path with no registered response gives an empty result, and the HTTP status is
            // kept in responseCode.
            assertEquals("", uploader.post(server.url("/other"), request));
            assertEquals(404, uploader.responseCode);
        }
        // Once the server is closed the same URL cannot connect: the result is empty and
        // responseCode is -7.
        assertEquals("", uploader.post(url, request));
        assertEquals(-7, uploader.responseCode);
    }

    @Test
    public void networkTypeFollowsConnectivityChanges() {
        // Robolectric keeps statics between tests: point the SDK at this test's application and
        // clear what NetworkStatus keeps from earlier tests.
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        // Overwrites cachedType and clears registered, so the first read in this test registers
        // the receiver anew.
        ReflectionHelpers.setStaticField(NetworkStatus.class, "cachedType", "-100");
        ReflectionHelpers.<AtomicBoolean>getStaticField(NetworkStatus.class, "registered").set(false);
        // Granted so that the phone-state and Wi-Fi reads below are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi reads as "1", and the BSSID set on the shadow connection info is what DeviceInfo
        // reports.
        assertEquals("1", changeAndRead());
        assertEquals("02:00:00:00:00:01", DeviceInfo.getInstance().getWifiBssid());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
        // On mobile the value follows the telephony network type: HSPAP gives "12" and LTE gives
        // "14".
        assertEquals("12", changeAndRead());
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("14", changeAndRead());
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the value reads as "0".
        assertEquals("0", changeAndRead());
        // Eight reads still leave exactly one registration of connectivityReceiver, so
        // registration happens only once.
        long registrations = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver == NetworkStatus.connectivityReceiver).count();
        assertEquals(1, registrations);
    }

    private static String changeAndRead() {
        // Reads once before the broadcast so the receiver is in place to get it; this result is
        // dropped.
        NetworkStatus.getNetworkType();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued broadcast on the main looper so the receiver updates NetworkStatus
        // before the second read.
        shadowOf(Looper.getMainLooper()).idle();
        return NetworkStatus.getNetworkType();
    }

    @Test
    public void romTypeIsFirstSetPropertyThenCached() {
        // Clears the cached result so this test's properties are actually read.
        ReflectionHelpers.setStaticField(RomTypeDetector.class, "romType", -1);
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        ShadowSystemProperties.override("ro.vivo.os.version", "13");
        // With both the ro.miui and ro.vivo properties set, the result is 2.
        assertEquals(2, RomTypeDetector.detectRomType());
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_14");
        // A property set after the first detection does not change the result, because the cached
        // value is returned.
        assertEquals(2, RomTypeDetector.detectRomType());
    }

    @Test
    public void sdkSettingsReadyAfterStartAndLogSwitch() throws Exception {
        try (TestServer server = new TestServer()) {
            SspUrls.setServer(server.url(""));
            AdServiceManager.getInstance().start(RuntimeEnvironment.getApplication());
            // Starting the service against a local server makes isAdServiceReady true; the server
            // closes right after that check.
            assertTrue(SdkSettings.isAdServiceReady());
        }
        SdkSettings.setLogEnabled(false);
        Logger.d("ssp_sdk", "hidden", null);
        SdkSettings.setLogEnabled(true);
        Logger.d("ssp_sdk", "shown", null);
        SdkSettings.setLogEnabled(false);
        // Only the message logged while logging was on reaches the log; logging is left off at the
        // end.
        assertEquals(1, ShadowLog.getLogsForTag("ssp_sdk").size());
        assertEquals("shown", ShadowLog.getLogsForTag("ssp_sdk").get(0).msg);
    }
}
