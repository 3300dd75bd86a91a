/*
 * Robolectric tests of the crash handlers: processing into a fresh event with custom data, Dart
 * header assembly, and the upload flow. In that flow a BLOCK crash is skipped, while a DART crash
 * is filled off the calling thread and posted to /crash.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.apm.insight.CrashType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A singletonMap is unmodifiable, so appendReportData must merge into a copy of it.
     */
    private final ReportSettings settings = new ReportSettings(Collections.singletonMap("user", "u1"));

    @Test
    public void blockHandlerProcessesIntoNewEvent() {
        CrashEvent in = new CrashEvent();
        CrashEvent out = new BlockCrashHandler(app, new ReportConfig(), settings).process(in);
        // The input must stay free of custom data, so process has to work on a new event.
        assertNotSame(in, out);
        assertTrue(out.getData().has("crash_time"));
        assertEquals("u1", out.getData().optJSONObject("custom").optString("user"));
        assertFalse(in.getData().has("custom"));
    }

    @Test
    public void dartReporterAssemblesHeader() throws Exception {
        CrashEvent event = new DartCrashReporter(app, new ReportConfig(), settings).assemble(new CrashEvent());
        JSONObject header = event.getData().getJSONObject("header");
        assertEquals(app.getPackageName(), header.getString("package"));
        assertEquals("DART", header.getString("crash_type"));
    }

    @Test
    public void baseFlowUploadsAsyncAndSkipsBlock() throws Exception {
        try (TestServer server = new TestServer()) {
            SspUrls.setServer(server.url(""));
            // Plain BLOCK handling must send nothing, which the single-request count at the end
            // checks.
            new BlockCrashHandler(app, new ReportConfig(), settings).handle(new CrashEvent());
            final Thread[] ran = new Thread[2];
            recording(CrashType.BLOCK, ran, 0).handle(new CrashEvent());
            recording(CrashType.DART, ran, 1).handle(new CrashEvent());
            // Awaiting the DART upload also makes sure its fill step has recorded its thread
            // before ran is read.
            String line = server.await("POST /crash");
            JSONObject body = new JSONObject(server.bodies.get(line));
            assertEquals("DART", body.getString("crash_type"));
            assertTrue(body.has("process_time"));
            assertNotSame(Thread.currentThread(), ran[1]);
            // null shows that BLOCK never reached fillCrashInfo.
            assertNull(ran[0]);
            assertEquals(1, server.requests.size());
        }
    }

    /**
     * Anonymous subclass that records the thread running fillCrashInfo into ran[index], then fills
     * the event as usual.
     */
    private BaseCrashHandler recording(CrashType type, final Thread[] ran, final int index) {
        return new BaseCrashHandler(type, app, new ReportConfig(), settings) {
            @Override
            protected void fillCrashInfo(CrashEvent event) {
                ran[index] = Thread.currentThread();
                super.fillCrashInfo(event);
            }
        };
    }
}
