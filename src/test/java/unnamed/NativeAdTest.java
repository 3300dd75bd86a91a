/*
 * Robolectric tests of the native ad path. An ad response served by a local TestServer is loaded
 * through NativeAdLoader. Single AdItems parsed from inline JSON are wrapped in NativeAd to check
 * compliance info, impression and click tracking, click handling and video playback. Each test
 * gets a fresh server in setUp, with the SDK started and SspUrls pointed at it, so every request
 * the SDK makes lands on that server, where tests await it by method and path. Before a step,
 * tests move SspUrls to another path so that step's pingbacks can be read apart from earlier ones.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.mcto.sspsdk.IQyNativeAd;
import com.mcto.sspsdk.QyAdSlot;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * Events recorded by the interaction and video listeners, in arrival order; every play call
     * within one test adds to the same list.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Replaced in every setUp and closed in tearDown, so no test sees another test's recorded
     * requests.
     */
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        AdServiceManager.getInstance().start(app);
        // With an empty path the server root becomes the base for every SDK URL until a test moves
        // it.
        SspUrls.setServer(server.url(""));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Lets JSON be written inside Java strings with single quotes: every single quote becomes a
     * double quote, so the JSON text itself cannot contain a literal single quote.
     */
    private static String q(String json) {
        return json.replace('\'', '"');
    }

    /**
     * Builds an AdItem under a NATIVE AdContext whose request id is "rid", then fills it from the
     * given JSON.
     */
    private static AdItem item(String json) throws Exception {
        AdItem item = new AdItem(0x1001, new AdGroup(new AdContext(AdType.NATIVE, "rid", 0x1000), "slot", "zone"),
                true, null);
        item.parseJson(new JSONObject(q(json)));
        return item;
    }

    /**
     * The download flag sets autoDownloadInLandingPage, the only slot setting these tests vary.
     */
    private static QyAdSlot slot(boolean download) {
        return new QyAdSlot.Builder().codeId("c1").autoDownloadInLandingPage(download).build();
    }

    /**
     * Sends a full tap at (1, 1): a down at time t and an up 10 ms later, both carrying t as their
     * down time.
     */
    static void tap(View view, long t) {
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Advances the paused main looper by ms of virtual time and runs every task due in that span;
     * this drives the shadow media player and delayed SDK work.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Records whichever callback arrives and releases the latch; after an error ads stays null,
     * and after a success code stays 0.
     */
    private static final class Result implements ResultCallback<List<IQyNativeAd>> {
        final CountDownLatch done = new CountDownLatch(1);
        List<IQyNativeAd> ads;
        int code;

        @Override
        public void onSuccess(List<IQyNativeAd> result) {
            ads = result;
            done.countDown();
        }

        @Override
        public void onError(int errorCode, String message) {
            code = errorCode;
            done.countDown();
        }
    }

    private Result load() throws Exception {
        Result result = new Result();
        // Waits at most 10 seconds for either callback, so a lost callback fails the test instead
        // of hanging it.
        NativeAdLoader.load(slot(false), 3000, result);
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void loadsAds() throws Exception {
        // Two ads in one zone, and only o1 has a clickThroughUrl; their order in the response is
        // the order asserted below.
        server.put("/ad", q("{'adSlots':[{'adZoneId':'z','ads':[{'orderItemId':'o1','templateType':'mobile_flow_new',"
                + "'clickThroughUrl':'http://lp','creativeObject':{'title':'T1','url':'u'}},"
                + "{'orderItemId':'o2','templateType':'mobile_flow_new','creativeObject':{'title':'T2','url':'u'}}]}]}"));
        Result result = load();
        assertEquals(2, result.ads.size());
        assertEquals("T1", result.ads.get(0).getTitle());

        // The ads of one slot each have their own entry in the request's one ad pingback.
        AdLoadingTest.waitFor(() -> server.bodies.values().stream().anyMatch(body -> body.contains("mixer")));
        // Flushes pingbacks still queued from the load so they go to the root path, leaving /p
        // with only the impressions sent below.
        PingbackManager.getInstance().flushAll();
        SspUrls.setServer(server.url("/p"));
        for (IQyNativeAd ad : result.ads) {
            // Impressions are reported straight to EventReporter with each ad's AdItem, bypassing
            // the view-based impression path.
            EventReporter.getInstance().report(((NativeAd) ad).adData, AdEventType.AD_EVENT_IMPRESSION, null);
        }
        PingbackManager.getInstance().flushAll();
        JSONArray entries = EventReporterTest.ping(server, "/p").getJSONArray("ad");
        List<String> perAd = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            perAd.add(entries.getJSONObject(i).getString("od") + entries.getJSONObject(i).getJSONArray("t"));
        }
        // Entry order in the pingback is not what is checked, so the od+t strings are sorted
        // first; each ad then shows one event, [1], its impression.
        perAd.sort(null);
        assertEquals(Arrays.asList("o1[1]", "o2[1]"), perAd);

        // No response is registered at /none, so the load ends in the error callback with
        // ERROR_NO_RESPONSE.
        SspUrls.setServer(server.url("/none"));
        assertEquals(AdRequester.ERROR_NO_RESPONSE, load().code);
    }

    @Test
    public void showsAndClicksImageAd() throws Exception {
        AdItem item = item("{'templateType':'mobile_flow_new','clickThroughUrl':'http://lp/x','needShowAppInfo':1,"
                + "'adExtras':{'appInfo':{'developer':'Dev'}},'thirdPartyTracking':{'impressionUrl':'"
                + server.url("/imp") + "','clickUrl':'" + server.url("/clk") + "'},"
                + "'creativeObject':{'url':'u'}}");
        NativeAd ad = new NativeAd(app, slot(false), item);
        // needShowAppInfo 1 together with a developer in adExtras.appInfo yields compliance info;
        // the second ad built next has the same appInfo but no needShowAppInfo, and yields null.
        assertEquals("Dev", ad.getAppComplianceInfo().getDeveloperName());
        assertNull(new NativeAd(app, slot(false), item("{'templateType':'mobile_flow_new',"
                + "'adExtras':{'appInfo':{'developer':'Dev'}},'creativeObject':{'url':'u'}}")).getAppComplianceInfo());

        // A started activity gives the views a window once the container becomes its content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        View click = new View(activity);
        View close = new View(activity);
        container.addView(click);
        container.addView(close);
        // click is the only clickable view and close is the close view; no creative views are
        // passed.
        ad.registerViewForInteraction(container, Arrays.asList(click), null, close,
                new IQyNativeAd.IQyNativeAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, IQyNativeAd nativeAd) {
                        events.add("click");
                    }

                    @Override
                    public void onAdClose(IQyNativeAd nativeAd) {
                        events.add("close");
                    }
                });
        // Not on screen yet: no impression, so the tap is ignored.
        tap(click, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(events.isEmpty());

        // Attaching the container puts the ad on screen, which sends the impression to the
        // thirdPartyTracking impressionUrl.
        activity.setContentView(container);
        server.await("GET /imp");
        // After the impression, a tap opens clickThroughUrl in a new activity and fetches
        // clickUrl.
        tap(click, 1000);
        assertEquals("http://lp/x", shadowOf(app).getNextStartedActivity().getDataString());
        server.await("GET /clk");
        // The close tap adds "close" after "click"; the first, ignored tap left no event.
        tap(close, 2000);
        assertEquals(Arrays.asList("click", "close"), events);
    }

    @Test
    public void clickTypes() throws Exception {
        ClickEvent event = new ClickEvent.Builder().setArea(ClickArea.GRAPHIC).build();
        // An app takes the deeplink: 4; else the landing page opens.
        AdItem deeplink = item("{'templateType':'mobile_flow_new','clickThroughType':'14','clickThroughUrl':'app://go',"
                + "'lpSdkUrl':'http://lp','creativeObject':{'url':'u'}}");
        assertEquals(4, ClickHandler.handle(app, deeplink, event));
        assertEquals("app://go", shadowOf(app).getNextStartedActivity().getDataString());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "b";
        info.activityInfo.name = "B";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://lp")), info);
        shadowOf(app).checkActivities(true);
        assertEquals(ClickThroughType.DEEPLINK.getValue(), ClickHandler.handle(app, deeplink, event));
        assertEquals("http://lp", shadowOf(app).getNextStartedActivity().getDataString());
        // Turned off again because the download case below opens a server URL that no activity
        // resolves.
        shadowOf(app).checkActivities(false);

        // A direct download opens its URL unless the slot lets the click download.
        AdItem download = item("{'templateType':'mobile_flow_new','clickThroughType':'11','clickThroughUrl':'"
                + server.url("/app.apk") + "','creativeObject':{'url':'u','apkName':'app.apk'}}");
        // With the flag off, handle returns the clickThroughType, 11, and hands the apk URL to an
        // activity.
        download.setEnabledFlag(false);
        assertEquals(11, ClickHandler.handle(app, download, event));
        assertEquals(server.url("/app.apk"), shadowOf(app).getNextStartedActivity().getDataString());
        download.setEnabledFlag(true);
        // With the flag on, the SDK fetches the apk from the server itself and starts no activity.
        ClickHandler.handle(app, download, event);
        server.await("GET /app.apk");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Shows the ad in a new container; video events go to events, repeats once.
     */
    private NativeAd play(ActivityController<Activity> controller, AdItem item) {
        NativeAd ad = new NativeAd(app, slot(false), item);
        ad.setAppVideoAdListener(new IQyNativeAd.IQyVideoAdListener() {
            private void add(String event) {
                // Drops an event equal to the last one recorded, so a run of progress ticks shows
                // as a single "progress" until another event comes between.
                if (events.isEmpty() || !events.get(events.size() - 1).equals(event)) {
                    events.add(event);
                }
            }

            public void onVideoLoad(IQyNativeAd a) {
                add("load");
            }

            public void onVideoAdStartPlay(IQyNativeAd a) {
                add("start");
            }

            public void onVideoAdPaused(IQyNativeAd a) {
                add("pause");
            }

            public void onVideoAdContinuePlay(IQyNativeAd a) {
                add("continue");
            }

            public void onProgressUpdate(IQyNativeAd a, long progress, long duration) {
                add("progress");
            }

            public void onVideoAdComplete(IQyNativeAd a) {
                add("complete");
            }

            public void onVideoError(IQyNativeAd a, int what, int extra) {
                add("error");
            }
        });
        FrameLayout container = new FrameLayout(controller.get());
        controller.get().setContentView(container);
        // The container is already the activity's content, so the ad is on screen once registered;
        // it gets one clickable view and no close view or listener.
        ad.registerViewForInteraction(container, Arrays.asList(new View(controller.get())), null, null, null);
        return ad;
    }

    @Test
    public void playsVideoAd() throws Exception {
        String url = server.url("/v.mp4");
        // Registers the URL with Robolectric's media player as 2000 ms long with a 100 ms
        // preparation delay; only registered sources can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 100));
        AdItem item = item("{'templateType':'roll','thirdPartyTracking':{'startUrl':'"
                + server.url("/start") + "'},'creativeObject':{'m400Url':'"
                + url + "'}}");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        NativeAd ad = play(controller, item);
        // 1200 ms covers preparation and part of the playback, enough for load, start, a progress
        // update and the startUrl request.
        idle(1200);
        server.await("GET /start");
        assertEquals(2000, ad.getDuration());
        // Losing and then regaining window focus pauses and resumes the video.
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        // The further 1500 ms carries playback past its 2000 ms end, which gives the last progress
        // and then complete.
        idle(1500);
        assertEquals(Arrays.asList("load", "start", "progress", "pause", "continue", "progress", "complete"), events);

        // Released mid-play: a stop; a video that cannot load: an error.
        events.clear();
        NativeAd second = play(controller, item("{'templateType':'roll','thirdPartyTracking':{'stopUrl':'"
                + server.url("/stop") + "'},'creativeObject':{'m400Url':'" + url + "'}}"));
        // After 500 ms the second ad is still playing, so destroy stops it mid-play, which sends
        // its stopUrl.
        idle(500);
        second.destroy();
        server.await("GET /stop");
        // The same URL with "x" appended has no media info registered, so this third ad cannot
        // play and its last event is "error".
        play(controller, item("{'templateType':'roll','creativeObject':{'m400Url':'" + url + "x'}}"));
        idle(100);
        assertEquals("error", events.get(events.size() - 1));
    }
}
