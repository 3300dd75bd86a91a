/*
 * Robolectric tests of app downloads against a local TestServer serving the APK from
 * stubs/server/files. A tapped native ad downloads, pauses, resumes, reports tracking and launches
 * the installer. FileDownloader resumes stored partial files, ignores a repeated start, pauses,
 * cancels, and fails on bad URLs or on bodies that are not APKs. Listeners append short strings to
 * thread-safe lists, and await polls those lists because the callbacks arrive on other threads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.mcto.sspsdk.IQyAppDownloadListener;
import com.mcto.sspsdk.QyAdSlot;
import com.mcto.sspsdk.e.m.DownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Speeds from onProgress, which are checked after a resume.
     */
    private final List<Float> speeds = new CopyOnWriteArrayList<>();
    private TestServer server;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        AdServiceManager.getInstance().start(app);
        SspUrls.setServer(server.url(""));
        // Every finished download is compared with these bytes, byte for byte.
        apk = Files.readAllBytes(Paths.get("stubs/server/files/app.apk"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Waits up to ten seconds for an event. */
    private static void await(List<String> list, String event) throws InterruptedException {
        for (int i = 0; i < 200 && !list.contains(event); i++) {
            Thread.sleep(50);
        }
        // On failure the message shows the whole list.
        assertTrue(event + " in " + list, list.contains(event));
    }

    /**
     * Turns each state callback into one string; progress appears only in the active entries.
     */
    private static IQyAppDownloadListener states(List<String> list) {
        return new IQyAppDownloadListener() {
            public void onIdle() {
                list.add("idle");
            }

            public void onDownloadActive(int progress) {
                list.add("active " + progress);
            }

            public void onDownloadPaused(int progress) {
                list.add("paused");
            }

            public void onDownloadFailed() {
                list.add("failed");
            }

            public void onDownloadFinished() {
                list.add("finished");
            }
        };
    }

    @Test
    public void clickDownloadsReportsAndInstalls() throws Exception {
        String url = server.put("/app.apk", apk).url("/app.apk");
        AdItem item = new AdItem(0x3001, new AdGroup(new AdContext(AdType.NATIVE, "rid", 0x3000), "slot", "zone"),
                true, null);
        // clickThroughType '11' with clickThroughUrl set to the APK, plus adx download and
        // downloaded tracking; apkName makes the saved file game.apk.
        item.parseJson(new JSONObject("{templateType:'mobile_flow_new',clickThroughType:'11',clickThroughUrl:'"
                + url + "',iqiyiTracking:{adxTracking:{downloadUrl:'" + server.url("/dl") + "',downloadedUrl:'"
                + server.url("/dled") + "'}},creativeObject:{url:'u',apkName:'game'}}"));
        // Both views share this slot with autoDownloadInLandingPage set.
        QyAdSlot slot = new QyAdSlot.Builder().codeId("c").autoDownloadInLandingPage(true).build();
        NativeAd ad = new NativeAd(app, slot, item);
        ad.setDownloadListener(states(events));
        // A destroyed view of the same ad hears no more than its first state.
        List<String> gone = new CopyOnWriteArrayList<>();
        NativeAd other = new NativeAd(app, slot, item);
        other.setDownloadListener(states(gone));
        // Destroyed right after its listener is set, so gone must end with only idle.
        other.destroy();

        // Shown and tapped: the download starts; a tap pauses it, and the next resumes it to its end.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        View button = new View(activity);
        container.addView(button);
        ad.registerViewForInteraction(container, Arrays.asList(button), null, null, null);
        activity.setContentView(container);
        server.holdAt = 100;
        NativeAdTest.tap(button, 1000);
        await(events, "active 0");
        NativeAdTest.tap(button, 2000);
        await(events, "paused");
        NativeAdTest.tap(button, 3000);
        await(events, "finished");
        // The first state heard, before any tap, is idle.
        assertEquals("idle", events.get(0));
        assertTrue(events.contains("active 0"));
        assertEquals(Arrays.asList("idle"), gone);
        File file = new File(FileUtils.getDownloadDir(app), "game.apk");
        // Saved in the download dir as apkName plus .apk.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Both adx tracking URLs, download and downloaded, are requested during the run.
        server.await("GET /dl");
        server.await("GET /dled");
        Intent install = null;
        // The install intent is started asynchronously, so this polls up to 100 times at 50 ms.
        for (int i = 0; i < 100 && (install = shadowOf(app).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The id is rebuilt from apk name game with the APK URL as package name; the stored
        // entry's package name is com.example.adapp, no longer that URL.
        AdInfo info = new AdInfo.Builder().setApkName("game").setPackageName(url).build();
        AdInfo stored = AdStore.getInstance(app).query(info.getId());
        assertEquals("com.example.adapp 5", stored.getPackageName() + " " + stored.getStatus());
        // DownloadManager's task for the same id reports the same status 5.
        assertEquals(5, DownloadManager.getInstance().addCallback(info, task -> { }).getTaskStatus());
    }

    /** A downloader of the server's path with a listener that adds each notice to events. */
    private FileDownloader downloader(String name, String path) {
        // Every helper AdInfo uses package p, so only the apk name tells the downloads apart.
        AdInfo info = new AdInfo.Builder().setApkName(name).setPackageName("p").build();
        FileDownloader downloader = new FileDownloader(app);
        downloader.bind(info, new DownloadListener() {
            public void onStart(String id, long total, long done) {
                events.add(name + " start " + done);
            }

            public void onProgress(String id, long done, float percent, float speed) {
                speeds.add(speed);
            }

            public void onPause(String id, float percent) {
                events.add(name + " pause");
            }

            public void onCancel(String id) {
                events.add(name + " cancel");
            }

            public void onFailure(String id) {
                // info is the object handed to bind, so this logs the status the downloader left
                // on it.
                events.add(name + " failure " + info.getStatus());
            }

            public void onComplete(String id, String filePath) {
                events.add(name + " complete");
            }
        });
        // The URL is set after bind, and the downloader still fetches it.
        info.setUrl(server.url(path));
        return downloader;
    }

    @Test
    public void pausesResumesAndCancels() throws Exception {
        server.put("/app.apk", apk);
        AdStore store = AdStore.getInstance(app);
        // A stored half download is picked up and resumed from its bytes on disk.
        File dir = FileUtils.getDownloadDir(app);
        dir.mkdirs();
        // The first 200 bytes of the APK, stored with the total size and status 2, form a
        // half-done download.
        Files.write(new File(dir, "half.apk").toPath(), Arrays.copyOf(apk, 200));
        AdInfo half = new AdInfo.Builder().setApkName("half").setPackageName("p").build();
        half.setUrl(server.url("/app.apk"));
        half.setStatus(2);
        half.setTotalBytes(apk.length);
        store.insert(half);
        FileDownloader resumed = downloader("half", "/app.apk");
        // Binding alone brings the start notice with the 200 bytes already on disk, and start then
        // completes the download.
        await(events, "half start 200");
        resumed.start();
        await(events, "half complete");
        // The resumed file matches the whole APK, so no byte was fetched twice or lost.
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "half.apk").toPath()));

        // A second start while the first is on its way starts no second download.
        server.put("/twice.apk", apk);
        FileDownloader twice = downloader("twice", "/twice.apk");
        twice.start();
        twice.start();
        await(events, "twice complete");
        // Exactly two GET lines for the file across both start calls.
        assertEquals(2, server.requests.stream().filter("GET /twice.apk"::equals).count());

        FileDownloader paused = downloader("paused", "/app.apk");
        String id = new AdInfo.Builder().setApkName("paused").setPackageName("p").build().getId();
        server.holdAt = 100;
        paused.start();
        await(events, "paused start 0");
        paused.pause();
        await(events, "paused pause");
        // Pausing stores status 2, the same status the half download was inserted with.
        assertEquals(2, store.query(id).getStatus());
        // The partial file is kept for the resume.
        assertTrue(new File(dir, "paused.apk").exists());
        // Cleared so that only the resumed run's speeds are checked.
        speeds.clear();
        paused.start();
        await(events, "paused complete");
        // The rest arrives in the resumed run's second tick, a second after its first: its speed in KB/s.
        assertTrue(speeds.toString(), speeds.stream().anyMatch(kb -> kb > 0 && kb * 1024 <= apk.length));

        FileDownloader cancelled = downloader("cancelled", "/app.apk");
        cancelled.start();
        await(events, "cancelled start 0");
        cancelled.cancel();
        await(events, "cancelled cancel");
        // Cancelling removes the stored entry and the file.
        assertNull(store.query(new AdInfo.Builder().setApkName("cancelled").setPackageName("p").build().getId()));
        assertFalse(new File(dir, "cancelled.apk").exists());
    }

    @Test
    public void badUrlOrNotAnApkFails() throws Exception {
        downloader("none", "/none").start();
        // 6 is the status left on info after a URL the server does not have.
        await(events, "none failure 6");
        server.put("/text.apk", "not an apk");
        downloader("text", "/text.apk").start();
        await(events, "text failure 6");
        // A body that is not an APK fails with the same status and leaves no file behind.
        assertFalse(new File(FileUtils.getDownloadDir(app), "text.apk").exists());
        // A stored download whose file the server no longer has fails rather than retrying for ever.
        File dir = FileUtils.getDownloadDir(app);
        // 200 zero bytes, stored with total 1000 and status 2, make a resumable download.
        Files.write(new File(dir, "gone.apk").toPath(), new byte[200]);
        AdInfo gone = new AdInfo.Builder().setApkName("gone").setPackageName("p").build();
        gone.setUrl(server.url("/gone"));
        gone.setStatus(2);
        gone.setTotalBytes(1000);
        AdStore.getInstance(app).insert(gone);
        downloader("gone", "/gone").start();
        // The stored entry's URL now answers with nothing, and the downloader gives up with status
        // 6.
        await(events, "gone failure 6");
    }
}
