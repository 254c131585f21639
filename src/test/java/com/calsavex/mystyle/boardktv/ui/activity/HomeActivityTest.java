/*
 * Checks that HomeActivity is the launcher entry for both launcher categories, that its entries
 * open the singer, shop and scan screens, and that the scan screen encodes this box's share link
 * in a QR image. Rather than changing the app's URLs, setUp points the http.proxyHost and
 * http.proxyPort properties at a MockWebServer that records each request's Host header and answers
 * 404, so the test sees which hosts the app contacts without a real network. tearDown puts the
 * earlier proxy values back through restore and stops the server, so later tests in the same JVM
 * see the proxy state they started with.
 */
package com.calsavex.mystyle.boardktv.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calsavex.checkupdate.NewUpdateManager;
import com.calsavex.mystyle.boardktv.R;
import com.calsavex.mystyle.boardktv.application.MApplication;
import com.calsavex.mystyle.boardktv.widget.banner.HnBannerLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Filled on the server's dispatcher thread and drained by the test thread, so it has to be a
     * thread-safe blocking queue.
     */
    private final LinkedBlockingQueue<String> hosts = new LinkedBlockingQueue<>();
    private Application app;
    private String proxyHost;
    private String proxyPort;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a dialog shown by an earlier test in this JVM would keep the check from asking again
        NewUpdateManager.Builder.getInstance().clearShown();
        // the app's hosts are reached through the proxy setting, as in the start command
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Through a proxy the Host header names the host the app meant, which is all the
                // test compares.
                hosts.add(request.getHeader("Host"));
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // setProperty returns the earlier value (null when unset); it is kept so tearDown can
        // restore it.
        proxyHost = System.setProperty("http.proxyHost", server.getHostName());
        proxyPort = System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
        server.shutdown();
    }

    @Test
    public void launcherOpensEachScreenAndAsksForUpdates() throws Exception {
        // Both the plain launcher and the leanback launcher query, limited to this package, must
        // resolve to HomeActivity.
        for (String category : new String[]{Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
            ResolveInfo info = app.getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(app.getPackageName()), 0);
            assertEquals(HomeActivity.class.getName(), info.activityInfo.name);
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Initial focus must sit on the singer entry so remote navigation starts there.
        assertTrue(home.findViewById(R.id.tvSinger).isFocused());

        home.findViewById(R.id.tvSinger).performClick();
        assertEquals(SingerListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.tvShop).performClick();
        assertEquals(ShopActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.tvScanQr).performClick();
        // The scan screen is started from the application context, so its intent comes from the
        // application shadow.
        assertEquals(ScanQrActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the banner in flBanner asks for adverts and the update check asks the update server
        assertTrue(((ViewGroup) home.findViewById(R.id.flBanner)).getChildAt(0) instanceof HnBannerLayout);
        Set<String> asked = new HashSet<>();
        String host;
        // Waits up to 5 s per host for two distinct hosts; a timeout yields null and ends the loop
        // so the assertion reports what was seen, and repeated requests to one host add only once
        // to the set.
        while (asked.size() < 2 && (host = hosts.poll(5, TimeUnit.SECONDS)) != null) {
            asked.add(host);
        }
        assertEquals(new HashSet<>(Arrays.asList("ads.example", "update.app.example")), asked);
    }

    @Test
    public void scanQrShowsTheShareLinkOfThisBox() throws Exception {
        // open takes no context, so the started intent is taken from the application shadow and
        // used to build the activity.
        ScanQrActivity.Companion.open();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ScanQrActivity scan = Robolectric.buildActivity(ScanQrActivity.class, intent).setup().get();
        ImageView ivQr = scan.findViewById(R.id.ivQr);
        // The QR image is set later: up to 100 rounds of 50 ms real sleep plus 50 ms of main
        // looper time, about 5 s, let background work finish and its posted result run.
        for (int i = 0; i < 100 && ivQr.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Bitmap qr = ((BitmapDrawable) ivQr.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decodes the bitmap back to text with ZXing, so the test checks the encoded content
        // rather than pixels.
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        MApplication instance = MApplication.getInstance();
        // The expected link embeds this install's device id, read from MApplication.
        assertEquals("http://app.example/songs?e=0&deviceId=" + instance.getDEVICEID() + "&appId=1&v=1.1.3", text);

        View tvBack = scan.findViewById(R.id.tvBack);
        assertTrue(tvBack.isFocused());
        // Only the key-down is sent, so the screen must finish on ACTION_DOWN of the centre key.
        tvBack.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(scan.isFinishing());
    }

    private static void restore(String key, String value) {
        // Clears the property when there was no earlier value, since System.setProperty throws on
        // a null value.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
