/*
 * Plain JUnit checks of small helpers: PredicateUtils combinators, FieldGetter, RendererUtils
 * volume, RequestLineBuilder, JsonUtils and the SDK ready flag. Each test builds its inputs inline
 * and calls a single helper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Predicate;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.squareup.okhttp.Request;

import org.json.JSONObject;
import org.junit.Test;

import java.net.Proxy;

/**
 * Small parts that need no Android runtime. Runs outside Robolectric, where nothing starts the SDK.
 */
public class SmallPartsPlainTest {
    /**
     * A public field for FieldGetter to read; the test changes it after the getter is built.
     */
    public static class Titled {
        public String title = "first";
    }

    @Test
    @SuppressWarnings("unchecked")
    public void predicatesCombineThroughPredicateUtils() {
        Predicate<String> a = s -> s.startsWith("a");
        Predicate<String> b = s -> s.endsWith("b");
        Predicate<String> and = PredicateUtils.and(a, b);
        Predicate<String> or = PredicateUtils.or(a, b);
        Predicate<String> not = PredicateUtils.not(a);
        // and needs both conditions, or needs either, and not flips a; the negate call below gives
        // the same result as not for "c".
        assertTrue(and.test("ab") && !and.test("a") && !and.test("b"));
        assertTrue(or.test("a") && or.test("b") && !or.test("c"));
        assertTrue(!not.test("a") && not.test("c"));
        assertTrue(PredicateUtils.<String>negate(a).test("c"));
        // isEqualTo(null) matches only null, and isEqualTo("x") does not match null.
        Predicate<Object> isNull = PredicateUtils.isEqualTo(null);
        Predicate<Object> isX = PredicateUtils.isEqualTo("x");
        assertTrue(isNull.test(null) && !isNull.test("x"));
        assertTrue(isX.test("x") && !isX.test("y") && !isX.test(null));
    }

    @Test
    public void fieldGetterReadsCurrentValue() {
        Titled owner = new Titled();
        // Built while title is "first"; reading "second" after the change shows the value is taken
        // at get time, not at construction.
        FieldGetter getter = new FieldGetter(owner, Titled.class, "title", "getTitle()Ljava/lang/String;", 0);
        owner.title = "second";
        assertEquals("second", getter.get());
    }

    @Test
    public void rendererGetsScaledVolume() throws Exception {
        Object[] got = new Object[2];
        // A minimal BaseRenderer that captures the message it is sent; only handleMessage matters,
        // and the other overrides just satisfy the abstract class.
        RendererUtils.setRendererVolume(new BaseRenderer(C.TRACK_TYPE_AUDIO) {
            @Override
            public void handleMessage(int type, Object payload) {
                got[0] = type;
                got[1] = payload;
            }

            @Override
            public String getName() {
                return "volume";
            }

            @Override
            public void render(long positionUs, long elapsedRealtimeUs) {
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public boolean isEnded() {
                return false;
            }

            @Override
            public int supportsFormat(Format format) {
                return 0;
            }
        }, 0.5f, 0.4f);
        // The volume arrives as MSG_SET_VOLUME carrying the product of the two factors: 0.5 × 0.4
        // = 0.2.
        assertEquals(Renderer.MSG_SET_VOLUME, got[0]);
        assertEquals(0.2f, (Float) got[1], 1e-6f);
    }

    @Test
    public void requestLineIsAbsoluteOnlyForPlainHttpThroughHttpProxy() {
        Request http = new Request.Builder().url("http://h.test/a/b?x=1").build();
        Request https = new Request.Builder().url("https://h.test/a/b?x=1").build();
        // Path and query form the target whenever the absolute form isn't used: on direct
        // connections and for HTTPS over an HTTP proxy.
        assertEquals("GET /a/b?x=1 HTTP/1.1", RequestLineBuilder.buildRequestLine(http, Proxy.Type.DIRECT));
        assertEquals("GET /a/b?x=1 HTTP/1.1", RequestLineBuilder.buildRequestLine(https, Proxy.Type.HTTP));
        // Plain HTTP through an HTTP proxy is the one case that sends the full URL.
        assertEquals("GET http://h.test/a/b?x=1 HTTP/1.1", RequestLineBuilder.buildRequestLine(http, Proxy.Type.HTTP));
        Request noQuery = new Request.Builder().url("http://h.test/a/b").build();
        // Without a query the target has no trailing "?".
        assertEquals("GET /a/b HTTP/1.1", RequestLineBuilder.buildRequestLine(noQuery, Proxy.Type.DIRECT));
    }

    @Test
    public void nestedJsonObjectNeedsBothLevels() throws Exception {
        JSONObject obj = new JSONObject("{\"a\":{\"b\":{\"c\":1},\"s\":\"x\"}}");
        assertEquals(1, JsonUtils.getNestedJsonObject(obj, "a", "b").getInt("c"));
        // A second-level value that is not an object, a missing first level and a null root all
        // give null rather than an exception.
        assertNull(JsonUtils.getNestedJsonObject(obj, "a", "s"));
        assertNull(JsonUtils.getNestedJsonObject(obj, "z", "b"));
        assertNull(JsonUtils.getNestedJsonObject(null, "a", "b"));
    }

    /** SmallPartsTest checks the other half: ready once started. */
    @Test
    public void adServiceNotReadyBeforeStart() {
        assertFalse(SdkSettings.isAdServiceReady());
    }
}
