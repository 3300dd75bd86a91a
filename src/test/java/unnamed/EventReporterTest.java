/*
 * Robolectric tests of EventReporter: tracker URLs are requested once per event, and each outcome
 * is sent as a pingback grouped by tracker, whose type, error code and x field describe it.
 * trackEvent requests the URLs kept in tunnel data. Each pingback is awaited under its own SspUrls
 * prefix.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {
    TestServer server;
    final EventReporter reporter = EventReporter.getInstance();

    @Before
    public void setUp() throws Exception {
        // /imp answers ok; /gone is never put, so requests to it fail with an HTTP error.
        server = startSdk().put("/imp", "ok");
    }

    /** Starts the SDK and sends what earlier tests left queued to a path no test reads. */
    static TestServer startSdk() throws Exception {
        TestServer server = new TestServer();
        SspUrls.setServer(server.url("/old"));
        AdServiceManager.getInstance().start(RuntimeEnvironment.getApplication());
        PingbackManager.getInstance().flushAll();
        return server;
    }

    @After
    public void tearDown() {
        server.close();
    }

    static AdItem item(int slot, String fields) throws Exception {
        AdItem item = new AdItem(slot, new AdGroup(new AdContext(AdType.NATIVE, "rid", 0x2000), "slot", "zone"),
                true, null);
        // fields is spliced inside the JSON object, so it must start with a comma.
        item.parseJson(new JSONObject("{templateType:'mobile_flow_new',creativeObject:{url:'u'}" + fields + "}"));
        return item;
    }

    /** The decoded body of the one pingback sent while the server was set to prefix. */
    static JSONObject ping(TestServer server, String prefix) throws Exception {
        String line = server.await("POST " + prefix + "/pingback");
        return new JSONObject(URLDecoder.decode(server.bodies.get(line), "UTF-8"));
    }

    @Test
    public void reportRequestsTrackingOnceAndSendsItsPingback() throws Exception {
        // cupidTracking's startUrl 'bad' is not a URL, and adxTracking's click URL points at
        // /gone.
        AdItem item = item(0x2001, ",iqiyiTracking:{cupidTracking:{impressionUrl:'" + server.url("/imp?a=c")
                + "',startUrl:'bad'},adxTracking:{clickUrl:['" + server.url("/gone?a=x") + "']}}");
        SspUrls.setServer(server.url("/t1"));
        reporter.report(item, AdEventType.AD_EVENT_IMPRESSION, null);
        // The repeated impression must request nothing and send no second pingback.
        reporter.report(item, AdEventType.AD_EVENT_IMPRESSION, null);
        JSONObject body = ping(server, "/t1");
        JSONObject ok = body.getJSONArray("tracking").getJSONObject(0);
        // Type 60 is TRACKING_SUCCESS; x carries tt:c for the cupid tracker, and rid is the
        // request id given to AdContext.
        assertEquals("[60] 1 tt:c; rid", ok.getJSONArray("t") + " " + ok.getInt("rc") + " "
                + ok.getString("x") + " " + ok.getString("rid"));
        // sspadt 4 is the code sent for this NATIVE item.
        assertEquals("1.0.0 4 " + RuntimeEnvironment.getApplication().getPackageName(),
                body.getString("sdkv") + " " + body.getInt("sspadt") + " " + body.getString("pkg"));

        // An HTTP error in the adx run, a bad URL in the cupid run; both name the URL
        SspUrls.setServer(server.url("/t2"));
        reporter.report(item, AdEventType.AD_EVENT_CLICK, null);
        JSONObject error = ping(server, "/t2").getJSONArray("adxtracking").getJSONObject(0);
        // Type 71 is ADX_TRACKING_HTTP_ERROR with ec 1, and x adds tu: with the failing URL.
        assertEquals("[71] 1 tt:x;tu:" + server.url("/gone?a=x") + ";", error.getJSONArray("t") + " "
                + error.getString("ec") + " " + error.getString("x"));
        SspUrls.setServer(server.url("/t3"));
        reporter.report(item, AdEventType.AD_EVENT_START, null);
        JSONObject bad = ping(server, "/t3").getJSONArray("tracking").getJSONObject(0);
        // Type 63 is TRACKING_PARAM_ERROR with ec 3, so a string that is not a URL fails as a
        // parameter error.
        assertEquals("[63] 3 0", bad.getJSONArray("t") + " " + bad.getString("ec") + " " + bad.getInt("rc"));
        // Two impression reports give one GET, because the repeat was suppressed.
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("GET /imp")).count());
    }

    @Test
    public void trackEventRequestsTheTunnelUrlsOfTheEvent() throws Exception {
        AdItem item = item(0x2001, ",iqiyiTracking:{adxTracking:{downloadUrl:'" + server.url("/dl") + "'}}");
        // The download URLs come from the tunnel data alone, and the await fails if /dl is never
        // hit.
        reporter.trackEvent("id", item.getAdTunnelData(), AdEventType.AD_EVENT_DOWNLOAD, null);
        server.await("GET /dl");
    }
}
