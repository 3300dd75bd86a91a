/*
 * Runs one full ad flow as a Robolectric test: it starts the ad service, sets the server URL,
 * loads a splash ad and then native ads for the same slot, and prints what arrives. Each
 * asynchronous load is waited on with a CountDownLatch. Both the success callback and the error
 * callback count it down, so a failed load never holds the test longer than the ten-second wait.
 * When at least one native ad loads, the first one is bound to views in a real Activity layout.
 * Its button and close views are then tapped with synthetic touch events, and pending pingbacks
 * are flushed before the test ends.
 */
package unnamed;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mcto.sspsdk.IQyNativeAd;
import com.mcto.sspsdk.QyAdSlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example: the library under Robolectric against the stand-in ad server
 * (stubs/server/AdServer.java, at the "ssp.server" setting, http://localhost:8080 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServiceManager.getInstance().start(RuntimeEnvironment.getApplication());
        SspUrls.setServer(System.getProperty("ssp.server", "http://localhost:8080"));
        // One slot serves both the splash request and the native request. Its code id is sent
        // URL-encoded as the request's codeId parameter.
        QyAdSlot slot = new QyAdSlot.Builder().codeId("example-slot").autoDownloadInLandingPage(true).build();

        final CountDownLatch splashDone = new CountDownLatch(1);
        // The latch is counted down in both callbacks, so the await below returns as soon as
        // either one runs.
        new SplashAdProvider().requestAd(slot, 5000, new AdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull AdGroup adGroup) {
                // items is package-private and read directly here, which works because the test is
                // in AdGroup's own package.
                for (AdItem item : adGroup.items) {
                    System.out.println("splash ad: " + item.getCreativeObject().optString("title")
                            + " [" + item.getButtonTitle() + "] " + item.getAdUrl());
                }
                splashDone.countDown();
            }

            @Override
            public void onError(int code, @NonNull String msg) {
                System.out.println("splash error " + code + ": " + msg);
                splashDone.countDown();
            }
        });
        // The result of await is not checked: after 10 seconds without a callback, the test simply
        // moves on to the native request.
        splashDone.await(10, TimeUnit.SECONDS);

        // Wrapped with synchronizedList because the callback may add from another thread than the
        // test thread that iterates the list after the latch.
        final List<IQyNativeAd> ads = Collections.synchronizedList(new ArrayList<IQyNativeAd>());
        final CountDownLatch nativeDone = new CountDownLatch(1);
        NativeAdLoader.load(slot, 5000, new ResultCallback<List<IQyNativeAd>>() {
            @Override
            public void onSuccess(List<IQyNativeAd> result) {
                ads.addAll(result);
                nativeDone.countDown();
            }

            @Override
            public void onError(int errorCode, String message) {
                System.out.println("native error " + errorCode + ": " + message);
                nativeDone.countDown();
            }
        });
        nativeDone.await(10, TimeUnit.SECONDS);
        for (IQyNativeAd ad : ads) {
            System.out.println("native ad: " + ad.getTitle() + " [" + ad.getButtonText() + "]");
        }
        // With no native ad there is nothing to bind, so the view and click part is skipped and
        // the test ends normally.
        if (ads.isEmpty()) {
            return;
        }

        // setup() drives the Activity through creation and resume, so it has a window for
        // setContentView and for the touch events below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        FrameLayout container = new FrameLayout(activity);
        TextView title = new TextView(activity);
        Button button = new Button(activity);
        Button close = new Button(activity);
        close.setText("Close");
        // Only the container gets a fixed 640 by 360 size, since the ad's video view is placed
        // inside it.
        layout.addView(container, new LinearLayout.LayoutParams(640, 360));
        layout.addView(title);
        layout.addView(button);
        layout.addView(close);
        activity.setContentView(layout);

        IQyNativeAd ad = ads.get(0);
        title.setText(ad.getTitle());
        button.setText(ad.getButtonText());
        // The title is the only click view, the button is the only creative view and close is the
        // close view; the listener only prints what it hears.
        ad.registerViewForInteraction(container, Collections.<View>singletonList(title),
                Collections.<View>singletonList(button), close,
                new IQyNativeAd.IQyNativeAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, IQyNativeAd clicked) {
                        System.out.println("listener: onAdClicked " + clicked.getTitle());
                    }

                    @Override
                    public void onAdClose(IQyNativeAd closed) {
                        System.out.println("listener: onAdClose " + closed.getTitle());
                    }
                });
        // Idling the main looper runs work posted while the ad was registered. The one-second
        // sleep then gives other threads time before the taps.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        // After the button tap, getNextStartedActivity gives the Intent of any activity the click
        // started, or null if none was started.
        tap(button);
        System.out.println("started: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        tap(close);
        // Pending pingbacks are flushed explicitly, and the two-second sleep keeps the test alive
        // while their sends can complete.
        PingbackManager.getInstance().flushAll();
        Thread.sleep(2000);
    }

    /**
     * Sends a down event and an up event 50 ms later at point (5, 5) in the view. Standard view
     * touch handling turns this pair into a click, which it posts to the main looper. The final
     * idle then runs that posted click handler.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
