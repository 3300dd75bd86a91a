/*
 * Robolectric tests of when PingbackManager sends queued data. Ad events collect per AdItem and go
 * out once four are queued, while statistics, inventory and startup events each go out on their
 * own call. The SDK and server come from EventReporterTest.startSdk, and each step moves SspUrls
 * to a new path so that ping reads only that step's request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.EventReporterTest.item;
import static unnamed.EventReporterTest.ping;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingbackManagerTest {
    TestServer server;
    /**
     * The shared reporter singleton; its queue carries over between the steps of one test.
     */
    final EventReporter reporter = EventReporter.getInstance();

    @Before
    public void setUp() throws Exception {
        server = EventReporterTest.startSdk();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void adEventsGoOutInBatchesOfFour() throws Exception {
        AdItem first = item(0x2001, "");
        AdItem second = item(0x2002, "");
        SspUrls.setServer(server.url("/b1"));
        reporter.report(first, AdEventType.AD_EVENT_IMPRESSION, null);
        reporter.report(first, AdEventType.AD_EVENT_START, null);
        reporter.report(first, AdEventType.AD_EVENT_COMPLETE, null);
        Map<TrackingParamKey, Object> click = new HashMap<>();
        click.put(TrackingParamKey.KEY_CLICK_AREA, ClickArea.BUTTON);
        reporter.report(second, AdEventType.AD_EVENT_CLICK, click);
        // No flush is called, so the fourth report alone sends the batch. first's three events
        // share one entry with t [1,2,4]; second's click has its own entry, with the BUTTON area
        // leading x as "cla:2;".
        JSONArray ads = ping(server, "/b1").getJSONArray("ad");
        assertEquals("[1,2,4] [5] cla:2;", ads.getJSONObject(0).getJSONArray("t") + " "
                + ads.getJSONObject(1).getJSONArray("t") + " " + ads.getJSONObject(1).getString("x").substring(0, 6));

        // after a flush the next four are batched again
        SspUrls.setServer(server.url("/b2"));
        // The count starts over after the send, so four more events of first go out together as
        // one entry, [3,6,7,8].
        reporter.report(first, AdEventType.AD_EVENT_STOP, null);
        reporter.report(first, AdEventType.AD_EVENT_DEEPLINK, null);
        reporter.report(first, AdEventType.AD_EVENT_DOWNLOAD, null);
        reporter.report(first, AdEventType.AD_EVENT_DOWNLOADED, null);
        assertEquals("[3,6,7,8]", ping(server, "/b2").getJSONArray("ad").getJSONObject(0).getString("t"));
    }

    @Test
    public void statisticsInventoryAndStartupEventsAreSentAtOnce() throws Exception {
        AdItem item = item(0x2001, "");
        PingbackManager manager = PingbackManager.getInstance();
        SspUrls.setServer(server.url("/s1"));
        // Sent at once as a statistics entry with t [20], with the error code and message joined
        // into em.
        manager.reportAdnServerEvent(item, 350, "no", 7, false);
        JSONObject stat = ping(server, "/s1").getJSONArray("statistics").getJSONObject(0);
        assertEquals("[20] errCode:7;errMsg:no", stat.getJSONArray("t") + " " + stat.getString("em"));

        // Inventory params on the AdContext appear as top-level fields of the inventory entry,
        // next to the context's rid.
        item.getAdContext().inventoryParams.put("pos", 3);
        SspUrls.setServer(server.url("/i1"));
        manager.reportInventoryEvent(item.getAdContext());
        JSONObject inventory = ping(server, "/i1").getJSONArray("inventory").getJSONObject(0);
        assertEquals("[30] 3 rid", inventory.getJSONArray("t") + " " + inventory.getInt("pos") + " "
                + inventory.getString("rid"));

        SspUrls.setServer(server.url("/u1"));
        manager.reportStartupEvent(StatType.ST_STARTUP);
        JSONObject startup = ping(server, "/u1");
        assertEquals(21, startup.getJSONArray("statistics").getJSONObject(0).getJSONArray("t").getInt(0));
        // Besides t 21, the startup ping is checked to carry no sspadt key at all.
        assertFalse(startup.has("sspadt"));
    }
}
