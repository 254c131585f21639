/*
 * Runs the update-check task against a local MockWebServer under Robolectric. setUp points
 * NewUpdateManager.server at the mock's root URL, and each test queues one reply. check starts the
 * task and waits for its success or failure callback; the test then inspects the recorded request
 * and the captured result or error. The replies cover a valid version JSON, an HTTP 503, and a
 * body that is not JSON.
 */
package com.calsavex.checkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtazo.library.listener.OnTaskCompleteListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * AbsTask through the update check's task: a version reply, a non-2xx reply, a reply that isn't JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class NewGetLastVersionMsgTaskTest {

    private MockWebServer server;
    /**
     * Counted down by either onTaskComplete or onTaskFailed, so check returns after whichever
     * comes first.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private GetLastVersionMsgResult result;
    private String error;
    /**
     * Starts at -1 so a test can tell that onTaskFailed really set it.
     */
    private int errorCode = -1;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // Set before each test so that the task addresses this server, which picks a new port on
        // every start.
        NewUpdateManager.server = server.url("/").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void check() throws Exception {
        new NewGetLastVersionMsgTask(RuntimeEnvironment.getApplication(),
                new NewGetLastVersionMsgTask.NewGetLastVersionMsgRequest(1, null, "99008"),
                new OnTaskCompleteListener<GetLastVersionMsgResult>() {
                    @Override
                    public void onTaskComplete(GetLastVersionMsgResult r, boolean isCache) {
                        result = r;
                        done.countDown();
                    }

                    @Override
                    public void onTaskLoadMoreComplete(GetLastVersionMsgResult r) {
                    }

                    @Override
                    public void onTaskFailed(String e, int failedType) {
                        error = e;
                        errorCode = failedType;
                        done.countDown();
                    }

                    @Override
                    public void onTaskCancel() {
                    }
                }).start();
        // A timeout fails the test instead of hanging, and the latch also makes the callback
        // thread's writes to result and error visible here.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void versionReplyIsParsedFromTheFormPost() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"forceUpdate\":1,\"version_code\":99009,\"version_name\":\"1.1.4\","
                + "\"version_note\":\"note\",\"file_name\":\"http://update.app.example/a.apk\",\"md5\":\"abc\"}"));
        check();
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/app/lastVersion", request.getPath());
        String body = request.getBody().readUtf8();
        // The form body must carry clientVersion=99008 and type=1 and must not contain playerId at
        // all.
        assertTrue(body, body.contains("clientVersion=99008") && body.contains("type=1") && !body.contains("playerId"));
        assertNull(error);
        assertEquals(1, result.forceUpdate);
        assertEquals(99009, result.version_code);
        assertEquals("1.1.4", result.version_name);
        assertEquals("http://update.app.example/a.apk", result.file_name);
        assertEquals("abc", result.md5);
    }

    @Test
    public void serverErrorFailsWithItsCode() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503).setBody("{}"));
        check();
        assertNull(result);
        // A 503 status must reach onTaskFailed with 503 as failedType.
        assertEquals(503, errorCode);
    }

    @Test
    public void replyThatIsNotJsonFails() throws Exception {
        server.enqueue(new MockResponse().setBody("not json"));
        check();
        assertNull(result);
        // Any non-empty message is accepted; the test does not fix the wording.
        assertTrue(error != null && !error.isEmpty());
    }
}
