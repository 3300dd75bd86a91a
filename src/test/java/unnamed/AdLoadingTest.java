/*
 * Robolectric tests of splash ad loading against a local TestServer: direct response parsing, live
 * requests with the stored fallback, and preloading that caches the response and the creatives.
 * Pingbacks are told apart by switching SspUrls to a new path prefix before each one, and the
 * listener's results go into one queue that each step polls. Each test starts the SDK, and the
 * SharedStore keys csar and csabr carry stored responses and daily records between calls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mcto.sspsdk.QyAdSlot;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdLoadingTest {
    TestServer server;
    SharedStore store;
    /**
     * Key under which the csabr JSON keeps today's request record.
     */
    final String today = AdDataUtils.formatToday("yyyy-MM-dd");
    /**
     * Each callback adds one entry: an AdGroup, or "code:msg" for an error.
     */
    final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    final AdLoadListener listener = new AdLoadListener() {
        @Override
        public void onAdLoaded(AdGroup adGroup) {
            results.add(adGroup);
        }

        @Override
        public void onError(int code, String msg) {
            results.add(code + ":" + msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Pingbacks still queued from earlier tests are flushed under /old, a prefix no assertion
        // awaits, before the server is reset to its root.
        SspUrls.setServer(server.url("/old"));
        AdServiceManager.getInstance().start(RuntimeEnvironment.getApplication());
        PingbackManager.getInstance().flushAll();
        SspUrls.setServer(server.url(""));
        store = SharedStore.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.close();
    }

    static QyAdSlot slot(boolean preRequest) {
        return new QyAdSlot.Builder().codeId("code1").supportPreRequest(preRequest).build();
    }

    /** Slot 0 holds a splash image ad, slot 1 one that has no URL. */
    static String response(String creativeId, String url) {
        // Each call yields a one-item group, plus a creative error pingback for the URL-less ad in
        // slot 1.
        return "{requestId:'r1',adSlots:[{adZoneId:'z1',orderItemStartTime:" + System.currentTimeMillis() / 1000
                + ",ads:[{orderItemId:'o1',creativeId:'" + creativeId + "',templateType:'splash',timePosition:'1,2',"
                + "impressionTime:'2',duration:5,clickThroughType:'11',downloadToolType:1,trackingExtInfo:'te',"
                + "adm:'ADM',thirdPartyTracking:{impressionUrl:'http://t/imp',downloadUrl:'http://t/dl'},"
                + "creativeObject:{renderType:'image',portraitUrl:'" + url + "',buttonTitle:'Go'}}]},"
                + "{adZoneId:'z2',ads:[{creativeId:'c2',creativeObject:{renderType:'none'}}]}]}";
    }

    JSONObject ping(String prefix) throws Exception {
        // Blocks until the server logs a matching POST, then URL-decodes its body into JSON.
        String line = server.await("POST " + prefix + "/pingback");
        return new JSONObject(URLDecoder.decode(server.bodies.get(line), "UTF-8"));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 polls 50 ms apart, about ten seconds, before the final assert.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void handleResponseParsesTheAdsDropsFailedOnesAndReportsThem() throws Exception {
        // Pingbacks sent before the listener runs land under /p1, and those sent after it land
        // under /p2.
        SspUrls.setServer(server.url("/p1"));
        AdRequester requester = AdRequester.builder().listener(new AdLoadListener() {
            @Override
            public void onAdLoaded(AdGroup adGroup) {
                results.add(adGroup);
                // the mixer pingback follows the listener
                SspUrls.setServer(server.url("/p2"));
            }

            @Override
            public void onError(int code, String msg) {
                results.add(code + ":" + msg);
            }
        }).slot(slot(false)).adType(AdType.SPLASH).build();
        HttpCallback.ResponseInfo info = new HttpCallback.ResponseInfo();
        requester.handleResponse(response("c1", "http://x/a.jpg"), info);
        // Polled without a timeout, because handleResponse calls the listener before it returns.
        AdGroup group = (AdGroup) results.poll();
        assertEquals(1, group.items.size());
        AdItem item = group.items.get(0);
        // impressionTime '2' and duration 5 come back as 2000 and 5000 milliseconds.
        assertEquals("Go 2000 5000 2 ADM true", item.getButtonTitle() + " " + item.getImpressionTimeMs() + " "
                + item.getTotalDuration() + " " + item.getDownloadType() + " " + item.getAdm() + " " + item.isValid());
        // The unique key joins the code id, 0, the order item id, the creative id and the template
        // type with ||.
        assertEquals("code1||0||o1||c1||splash code1:12:12 r1 0 [http://t/imp]", item.getUniqueKey() + " "
                + item.getGroupTag() + " " + item.getAdContext().getRequestId() + " " + (item.getSlotIndex() & 0xfff)
                + " " + item.getTrackingUrls("thirdParty", TrackingEvent.TRACKING_IMPRESSION));
        JSONObject tunnel = new JSONObject(item.getAdTunnelData());
        // The tunnel keeps trackingExtInfo as "te;" and keeps the third-party download URL under
        // downloadUrl.thirdParty.
        assertEquals("te; http://t/dl", tunnel.getString("trackingExtInfo") + " "
                + tunnel.getJSONObject("downloadUrl").getJSONArray("thirdParty").getString(0));

        // Type 50 is StatType.CREATIVE_ERROR, sent for the dropped URL-less ad before the listener
        // ran.
        JSONObject creative = ping("/p1").getJSONArray("creative").getJSONObject(0);
        assertEquals("[50] reason:no_url", creative.getJSONArray("t") + " " + creative.getString("em"));
        JSONObject mixer = ping("/p2").getJSONArray("mixer").getJSONObject(0);
        // Type 40 is MIXER_SUCCESS; aci starts with the answered zone z1 and ad type 3, the same
        // splash code the requests send as adType=3.
        assertEquals("[40] r1 sspazId:z1;sspadt:3;", mixer.getJSONArray("t") + " " + mixer.getString("rid") + " "
                + mixer.getString("aci").substring(0, 20));

        // no ad left, and a response that is not JSON
        requester.handleResponse("{adSlots:[{ads:[{creativeObject:{}}]}]}", info);
        // The only ad lacks a URL and is dropped, so nothing remains and the listener gets code 3.
        assertEquals("3:no ad", results.poll());
        // a general-delivery ad needs neither a URL nor a creative object
        requester.handleResponse("{adSlots:[{ads:[{orderItemType:4}]}]}", info);
        assertEquals(1, ((AdGroup) results.poll()).items.size());
        requester.handleResponse("oops", info);
        // Unparsable text is reported with code 2.
        assertTrue(((String) results.poll()).startsWith("2:"));
    }

    @Test
    public void requestAdSendsTodaysRecordsAndFallsBackToTheStoredResponse() throws Exception {
        server.put("/ad", response("c1", "http://x/a.jpg"));
        // Today's record is stored under today's date, so the next request carries it.
        store.putString("csabr", new JSONObject().put(today, "rm=1&boi=x1").toString());
        new SplashAdProvider().requestAd(slot(true), 3000, listener);
        AdGroup group = (AdGroup) results.poll(10, TimeUnit.SECONDS);
        assertEquals("c1", group.items.get(0).getCreativeId());
        String line = server.await("GET /ad?");
        // The record goes inside the query string, with more parameters after it.
        assertTrue(line, line.startsWith("GET /ad?codeId=code1&adType=3&adKey=") && line.contains("&rm=1&boi=x1&"));

        // no answer: the stored response, or an error when none is stored
        SspUrls.setServer(server.url("/none"));
        // /none serves nothing, so the live request fails and a pre-request slot falls back to
        // csar.
        store.putString("csar", response("s1", "http://x/a.jpg"));
        new SplashAdProvider().requestAd(slot(true), 3000, listener);
        group = (AdGroup) results.poll(10, TimeUnit.SECONDS);
        assertEquals("s1", group.items.get(0).getCreativeId());
        store.putString("csar", "");
        new SplashAdProvider().requestAd(slot(true), 3000, listener);
        // An empty csar counts as no stored response.
        assertEquals("1:local data is empty", results.poll(10, TimeUnit.SECONDS));
        new SplashAdProvider().requestAd(slot(false), 3000, listener);
        // Without pre-request there is no fallback, and the server's 404 is reported with code 1.
        assertEquals("1:no response: 404", results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void preloadStoresTheResponseAndFetchesTheCreatives() throws Exception {
        String image = server.url("/c/a.jpg");
        String response = response("c1", image);
        server.put("/ad", response).put("/c/a.jpg", "IMG");
        SplashAdProvider.preload(slot(true), 1);
        // A preload sends rm=0 and aggregate=0.
        assertTrue(server.await("GET /ad?").contains("&rm=0&aggregate=0&network=1"));
        File file = CreativePreloader.getCacheFile(image);
        // The creatives are fetched in the background after the response, which is why this polls.
        waitFor(file::exists);
        assertEquals("IMG", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(response, store.getString("csar"));
        // Today's record now names the preloaded ad; percent-decoded it reads
        // ori:o1,cra:c1,crn:a.jp;.
        assertEquals("rm=1&boi=ori%3Ao1%2Ccra%3Ac1%2Ccrn%3Aa.jp%3B",
                new JSONObject(store.getString("csabr")).getString(today));

        // a failed preload drops today's records
        SspUrls.setServer(server.url("/none"));
        SplashAdProvider.preload(slot(true), 1);
        // Polled, because the record is dropped asynchronously after the failed request.
        waitFor(() -> !store.getString("csabr").contains(today));
    }
}
