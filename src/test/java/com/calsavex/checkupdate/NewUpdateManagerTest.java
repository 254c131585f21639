/*
 * Tests the home screen's update check end to end, with a MockWebServer set as the HTTP proxy so
 * every request the app makes reaches the dispatcher with its full URL in the request line. Each
 * test sets versionReply, and sometimes apkCut, before building HomeActivity, then polls with
 * waitFor until the update listener has added to statuses or the server has counted package
 * requests. setUp has to run in order: start the server, hook lifecycle tracking into this test's
 * application, point the proxy properties at the server's port, then reset the shared
 * NewUpdateManager.Builder singleton. tearDown undoes the proxy and dialog settings because both
 * outlive a test.
 */
package com.calsavex.checkupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.calsavex.mystyle.boardktv.R;
import com.calsavex.mystyle.boardktv.application.AppActivityCallbackTest;
import com.calsavex.mystyle.boardktv.ui.activity.HomeActivity;
import com.obtazo.library.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * The home screen's update check through NewUpdateManager.checkUpdate, with the app's hosts
 * reached through a loopback proxy (as the start command does).
 */
@RunWith(RobolectricTestRunner.class)
public class NewUpdateManagerTest {
    // the proxy the run set (a closed loopback port in the test run), put back after each test
    private static final String PROXY_HOST = System.getProperty("http.proxyHost", "127.0.0.1");
    private static final String PROXY_PORT = System.getProperty("http.proxyPort", "9");

    /**
     * Body served for the package URL; tests compare the saved file with it and compute the
     * expected md5 from it.
     */
    private static final byte[] APK = "stand-in update package\n".getBytes();
    private static final String APK_URL = "http://update.app.example/apk/next.apk";

    /**
     * Started fresh in each setUp and shut down in tearDown, so no response or count carries over
     * between tests.
     */
    private MockWebServer server;
    /**
     * The lastVersion body for the current test; set before the activity is built, because
     * building it starts the check.
     */
    private String versionReply;
    /**
     * Incremented by the dispatcher on the server's thread and read by the test thread, so it is
     * volatile to make the count visible there.
     */
    private volatile int apkRequests;
    /**
     * When true, the package response drops the connection partway through the body, so the
     * download fails.
     */
    private volatile boolean apkCut;
    /**
     * Copy-on-write, so the listener can append from a background thread while the test calls
     * contains and get on it.
     */
    private final List<UpdateStatus> statuses = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Chooses the reply by matching the request line rather than a path, because a request
        // sent through a proxy carries the absolute URL.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // proxy-style request line: "POST http://update.app.example/api/app/lastVersion HTTP/1.1"
                String line = request.getRequestLine();
                if (line.contains("/api/app/lastVersion")) return new MockResponse().setBody(versionReply);
                // The spaces on both sides make this match only a request target that equals the
                // package URL, and not one that merely starts with it.
                if (line.contains(" " + APK_URL + " ")) {
                    apkRequests++;
                    MockResponse apk = new MockResponse().setBody(new Buffer().write(APK));
                    return apkCut ? apk.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : apk;
                }
                // Any other request gets an empty JSON array, so the home screen's other calls
                // still receive a reply.
                return new MockResponse().setBody("[]");
            }
        });
        server.start();
        // Registers the lifecycle callbacks with this test's application before any activity is
        // built.
        AppActivityCallbackTest.track();
        // The server's port is known only after start(), so the proxy can be pointed at it only
        // from here on.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        NewUpdateManager.Builder builder = NewUpdateManager.Builder.getInstance();
        // The Builder is a singleton that keeps state between tests: the shown record is cleared,
        // a listener that feeds statuses is installed, and the built manager's showing flag is
        // reset.
        builder.clearShown();
        builder.setUpdateListener((status, result) -> statuses.add(status)).build().isShowingDialog = false;
    }

    @After
    public void tearDown() throws Exception {
        // Puts back the proxy values read when the class loaded, so later tests in the same JVM
        // are not routed to a closed server.
        System.setProperty("http.proxyHost", PROXY_HOST);
        System.setProperty("http.proxyPort", PROXY_PORT);
        // The forced no-dialog test turns dialogs off on the shared Builder, so they are turned
        // back on here.
        NewUpdateManager.Builder.getInstance().needDialog(true);
        server.shutdown();
    }

    /**
     * Builds the lastVersion JSON: force 1 marks the update as forced, file_name is the package
     * URL and md5 is the checksum the download is checked against.
     */
    private static String reply(int force, int versionCode, String md5) {
        return "{\"forceUpdate\":" + force + ",\"version_code\":" + versionCode + ",\"version_name\":\"1.1.4\","
                + "\"version_note\":\"fixes\",\"file_name\":\"" + APK_URL + "\",\"md5\":\"" + md5 + "\"}";
    }

    /**
     * Polls every 20 ms for up to 10 s and idles the main looper on each turn, so main-thread work
     * posted by background downloads runs; it returns at once if the condition already holds, and
     * fails with "timed out" once the time is up.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Unlike waitFor, keeps idling the main looper for the whole span whatever happens, so the
     * test can observe whether requests keep coming.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lowercase hex with two digits per byte, so byte 0x0a becomes "0a" and the result is 32
     * characters long.
     */
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @Test
    public void equalVersionNeedsNoUpdate() throws Exception {
        // The reply's version code is 99008, one below the 99009 used by the update tests; the
        // check must report NO_NEED without downloading or showing a dialog.
        versionReply = reply(0, 99008, md5(APK));
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> !statuses.isEmpty());
        assertEquals(UpdateStatus.NO_NEED, statuses.get(0));
        assertEquals(0, apkRequests);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void optionalUpdateIsDownloadedCheckedAndOffered() throws Exception {
        // For an optional update with a matching md5, the package is downloaded and saved before
        // the dialog is shown.
        versionReply = reply(0, 99009, md5(APK));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> statuses.contains(UpdateStatus.NEED));
        // FileUtil.urlToFilename gives the local path that the download for this URL is written
        // to.
        File apk = new File(FileUtil.urlToFilename(APK_URL));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals("1.1.4", ((TextView) dialog.findViewById(R.id.tvUpdateVersion)).getText().toString());
        assertEquals("fixes", ((TextView) dialog.findViewById(R.id.tvUpdateMessage)).getText().toString());

        // Update Now must send an install intent for the saved package through a content URI,
        // report FINISHED and close the dialog.
        dialog.findViewById(R.id.btnUpdateNow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(UpdateStatus.FINISHED, statuses.get(statuses.size() - 1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateCannotBeCancelledAndAWrongMd5IsRefused() throws Exception {
        // The update is forced, but the md5 belongs to other bytes; apkRequests of 0 afterwards
        // shows that a forced update downloads only after the click.
        versionReply = reply(1, 99009, md5("other bytes".getBytes()));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> statuses.contains(UpdateStatus.NEED));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(0, apkRequests);

        dialog.findViewById(R.id.btnUpdateNow).performClick();
        // The AppCompat alert appears once the downloaded bytes fail the md5 check; the progress
        // dialog is then found among all shown dialogs, and the last one found is kept.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ProgressDialog progress = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog) progress = (ProgressDialog) shown;
        }
        assertNotNull(progress);
        assertFalse(shadowOf(progress).isCancelable());
        // The package is fetched once and the file that fails the check is not kept; no install
        // starts and FINISHED is never reported.
        assertEquals(1, apkRequests);
        assertFalse(new File(FileUtil.urlToFilename(APK_URL)).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(statuses.contains(UpdateStatus.FINISHED));
    }

    @Test
    public void failedForcedDownloadLetsItsDialogBeClosed() throws Exception {
        // The connection is cut mid-body, so the forced download ends in FAILED.
        apkCut = true;
        versionReply = reply(1, 99009, md5(APK));
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> statuses.contains(UpdateStatus.NEED));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUpdateNow).performClick();
        waitFor(() -> statuses.contains(UpdateStatus.FAILED));
        ProgressDialog progress = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog) progress = (ProgressDialog) shown;
        }
        assertTrue(progress.isShowing());

        // After the failure, back closes the progress dialog even though the update is forced.
        progress.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(progress.isShowing());
    }

    @Test
    public void forcedUpdateWithoutDialogStopsRecheckingAWrongMd5() throws Exception {
        // Without a dialog, the forced update downloads with no click; Wi-Fi is shown as connected
        // before the check starts.
        NewUpdateManager.Builder.getInstance().needDialog(false);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        versionReply = reply(1, 99009, md5("other bytes".getBytes()));
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> apkRequests > 0);

        // The count is taken after 3 s and must not grow over the next 2 s, so retries of the
        // mismatching download have stopped, after at most 4 requests.
        idle(3000);
        int requests = apkRequests;
        idle(2000);

        assertEquals(requests, apkRequests);
        assertTrue("apk requests " + requests, requests <= 4);
        assertFalse(new File(FileUtil.urlToFilename(APK_URL)).exists());
    }
}
