/*
 * Exercises the advert banner against live-looking data and built-in test data. MockWebServer acts
 * as the HTTP proxy, so the home screen's advert request reaches it with its absolute URL and gets
 * one image and one video advert. The video's length comes from the media player shadow. Further
 * tests build a bare banner on a plain activity with show(), feed it adverts through setViewUrls,
 * and check page placement, the autoplay timing, clearing and tap handling. Pager timing is driven
 * by idling the main looper for set durations.
 */
package com.calsavex.mystyle.boardktv.widget.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calsavex.mystyle.boardktv.R;
import com.calsavex.mystyle.boardktv.bean.AdvertisDataBean;
import com.calsavex.mystyle.boardktv.bean.Attrs;
import com.calsavex.mystyle.boardktv.ui.activity.HomeActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The home screen's advert banner, fed by the ad host (reached through a loopback proxy).
 */
@RunWith(RobolectricTestRunner.class)
public class HnBannerLayoutTest {
    // the proxy the run set (a closed loopback port in the test run), put back after each test
    private static final String PROXY_HOST = System.getProperty("http.proxyHost", "127.0.0.1");
    private static final String PROXY_PORT = System.getProperty("http.proxyPort", "9");

    /**
     * The video advert's URL is used both in the served JSON and as the key for the media player
     * shadow.
     */
    private static final String VIDEO = "http://ads.example/media/b.mp4";
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Because the server is reached as a proxy, the request line carries the full URL;
        // anything other than the advert list, such as the image and video, gets a 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getRequestLine().contains("http://ads.example/advert/list")) return new MockResponse().setResponseCode(404);
                // Two adverts come back: an image shown for playTime 8 and a video (linkType 3)
                // whose attrs carry the playURL.
                return new MockResponse().setBody("[{\"linkType\":1,\"fileUrl\":\"http://ads.example/media/a.png\",\"playTime\":8},"
                        + "{\"linkType\":3,\"attrs\":{\"backImg\":\"\",\"playURL\":\"" + VIDEO + "\"}}]");
            }
        });
        server.start();
        // Sends the app's HTTP traffic to the mock server by way of the standard proxy properties;
        // tearDown restores the values saved at class load.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // The video is given a 3000 ms duration and no preparation delay, so its end falls at a
        // known looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() throws Exception {
        System.setProperty("http.proxyHost", PROXY_HOST);
        System.setProperty("http.proxyPort", PROXY_PORT);
        server.shutdown();
    }

    @Test
    public void bannerShowsEachAdvertAndMovesOnAfterPlayTimeOrVideoEnd() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HnBannerLayout banner = (HnBannerLayout) ((FrameLayout) activity.findViewById(R.id.flBanner)).getChildAt(0);
        // The advert list is fetched over the network, so this polls on the real clock for up to
        // 10 s, idling the main looper every 20 ms so the posted results are applied.
        for (long end = System.currentTimeMillis() + 10000; banner.isItemEmpty(); Thread.sleep(20)) {
            assertTrue("no adverts", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        LinearLayout dots = (LinearLayout) banner.getChildAt(1);
        // There is one indicator dot per advert.
        assertEquals(2, dots.getChildCount());
        ImageView first = (ImageView) dots.getChildAt(0), second = (ImageView) dots.getChildAt(1);
        assertEquals(0, banner.getCurrentPosition());
        assertTrue(banner.getCurrentBannnerView() instanceof SimpleDraweeView);
        // The selected and unselected drawables are captured here so the later swap between the
        // two dots can be checked by identity.
        Drawable selected = first.getDrawable(), unselected = second.getDrawable();
        assertNotSame(selected, unselected);

        // 7500 ms is still inside the image's 8 s play time, so the banner must not have moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
        assertEquals(0, banner.getCurrentPosition());
        // After another 600 ms (8100 in total), the 8 s play time has passed and the banner shows
        // the video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, banner.getCurrentPosition());
        assertTrue(banner.getCurrentBannnerView() instanceof BannerTexttureView);
        assertSame(selected, second.getDrawable());
        assertSame(unselected, first.getDrawable());

        // 3500 ms is past the video's 3000 ms length, so the banner wraps back to the first
        // advert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(0, banner.getCurrentPosition());
    }

    /**
     * Set by banner() and used by show(), so show() must follow banner() in each test.
     */
    private Activity activity;

    private HnBannerLayout banner() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new HnBannerLayout(activity);
    }

    /** Puts the banner on the shown screen at 400 x 200. */
    private void show(HnBannerLayout banner) {
        // The 400-pixel width is why the neighbouring pages are expected at -400 and 400.
        activity.setContentView(banner, new ViewGroup.LayoutParams(400, 200));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AdvertisDataBean advert(int linkType, int playTime) {
        // The image URL, the attrs and the playTime are the same for every advert; only linkType
        // and playTime vary between calls, with 1 used for images and 3 for the video.
        return new AdvertisDataBean(linkType, "http://ads.example/media/a.png", new Attrs("", VIDEO), playTime);
    }

    /** Where the pager's pages sit, relative to what it shows. */
    private static List<Integer> pageLefts(HnBannerLayout banner) {
        List<Integer> lefts = new ArrayList<>();
        for (int i = 0; i < banner.getPager().getChildCount(); i++) {
            // The page's left minus the pager's scroll gives its offset from the shown page: 0 for
            // the shown page and ±400 for the neighbours.
            lefts.add(banner.getPager().getChildAt(i).getLeft() - banner.getPager().getScrollX());
        }
        // Sorted because the order of the pager's children is not what is being tested.
        Collections.sort(lefts);
        return lefts;
    }

    @Test
    public void advertsArrivingForAShownBannerShowTheFirstInPlace() {
        HnBannerLayout banner = banner();
        show(banner);
        banner.setViewUrls(Arrays.asList(advert(1, 8), advert(1, 8), advert(1, 8)));
        shadowOf(Looper.getMainLooper()).idle();
        // Data that arrives after the banner is on screen must still show the first advert at
        // offset 0, with a page on each side.
        assertEquals(Arrays.asList(-400, 0, 400), pageLefts(banner));
    }

    @Test
    public void twoAdvertsShowAPageOnEachSide() {
        HnBannerLayout banner = banner();
        banner.setViewUrls(Arrays.asList(advert(1, 8), advert(1, 8)));
        show(banner);
        // Even with only two adverts, a page sits on each side of the shown one.
        assertEquals(Arrays.asList(-400, 0, 400), pageLefts(banner));
        assertEquals(0, banner.getCurrentPosition());
    }

    @Test
    public void newDataMovesOnOnePageAtATime() {
        HnBannerLayout banner = banner();
        List<AdvertisDataBean> three = Arrays.asList(advert(1, 8), advert(1, 8), advert(1, 8));
        // The same list is set twice; the test expects this not to double the advance rate, so the
        // pages still move one per play time.
        banner.setViewUrls(three);
        banner.setViewUrls(three);
        show(banner);
        banner.openPagerSelect();
        // 8100 ms is just over one 8 s play time, so each idle should move the banner exactly one
        // page: 0, then 1, then 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        assertEquals(1, banner.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        assertEquals(2, banner.getCurrentPosition());
    }

    @Test
    public void emptyDataAfterAVideoClearsTheBanner() {
        HnBannerLayout banner = banner();
        banner.setViewUrls(Arrays.asList(advert(3, 0), advert(1, 8), advert(1, 8)));
        show(banner);
        // 1500 ms in, the video advert is still within its 3000 ms length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        banner.setViewUrls(Collections.emptyList());
        // the video would have ended by now; then the screen comes back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Restarting playback after the list was emptied must not bring any page back.
        banner.startVideoPlay();
        assertTrue(banner.isItemEmpty());
        assertEquals(0, banner.getPager().getChildCount());
        // Child 1 of the banner is the dots row, which must be emptied along with the pager.
        assertEquals(0, ((LinearLayout) banner.getChildAt(1)).getChildCount());
    }

    @Test
    public void aTapOnTheVideoClicksItWhileScrollingIsOff() {
        HnBannerLayout banner = banner();
        List<Integer> clicked = new ArrayList<>();
        banner.setOnBannerItemClickListener(new HnBannerLayout.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                clicked.add(position);
            }

            @Override
            public void onBackClick(int position, View view) {
            }
        });
        banner.setViewUrls(Collections.singletonList(advert(3, 0)));
        // The tap below must still reach the item listener while scrolling is turned off.
        banner.setisScroll(false);
        show(banner);
        long now = SystemClock.uptimeMillis();
        ViewGroup screen = (ViewGroup) banner.getParent();
        // A down and an up at (100, 100), 50 ms apart, inside the 400 x 200 banner form a single
        // tap.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one click, for position 0, is expected.
        assertEquals(Collections.singletonList(0), clicked);
    }
}
