/*
 * Exercises AbsTask against a MockWebServer through TotalTask, a GET task that parses {"total":n}
 * and listens to its own results. It checks that a 500 reply is only a failure and its connection
 * is reused, and that cancel after a second start reports a single cancel. It also checks that a
 * restarting task aimed at a closed port waits at least 3 s between its second and third attempts.
 */
package com.obtazo.library.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.HttpManger;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AbsApplication.class)
public class AbsTaskTest {

	static class Total implements Serializable {
		int total;
	}

	/** A GET task that records what its listener is told and when each attempt starts. */
	static class TotalTask extends AbsTask<Total> implements OnTaskCompleteListener<Total> {
		final String host;
		/**
		 * Copy-on-write lists, because they may be appended on a task thread while the test thread
		 * reads them.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();
		final List<Long> attempts = new CopyOnWriteArrayList<>();

		TotalTask(Context context, String host) {
			super(context, new AbsRequest() {
			});
			this.host = host;
			method_type = HttpManger.MethodType.get;
			addListener(this);
		}

		@Override
		protected String getApiMethodName() {
			// Stamped on each call; the backoff test reads these stamps as the start times of
			// attempts.
			attempts.add(System.currentTimeMillis());
			return "total";
		}

		@Override
		protected String getRequesturl() {
			return host;
		}

		@Override
		protected Total praseJson(JSONObject json) throws Throwable {
			Total total = new Total();
			// getInt throws JSONException when total is missing.
			total.total = json.getInt("total");
			return total;
		}

		@Override
		public void onTaskComplete(Total result, boolean isCache) {
			events.add(isCache ? "cache" : "complete");
		}

		@Override
		public void onTaskLoadMoreComplete(Total result) {
		}

		@Override
		public void onTaskFailed(String error, int failedType) {
			events.add("failed " + failedType);
		}

		@Override
		public void onTaskCancel() {
			events.add("cancel");
		}
	}

	private final MockWebServer server = new MockWebServer();

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private TotalTask task() {
		return new TotalTask(RuntimeEnvironment.getApplication(), server.url("/").toString());
	}

	@Test
	public void errorReplyIsOnlyAFailureAndFreesItsConnection() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
		server.enqueue(new MockResponse().setBody("{\"total\":3}"));
		TotalTask task = task();

		// get returns null for the 500 reply. By the time it returns, the listener has been told
		// of the failure, with the status 500 as failedType.
		assertNull(task.get());
		assertEquals(Arrays.asList("failed 500"), task.events);

		assertEquals(3, task.get().total);
		// Consumes the record of the first request so that the next takeRequest gives the second.
		server.takeRequest();
		// the error reply's connection was given back, so the next request goes over it
		assertEquals(1, server.takeRequest().getSequenceNumber());
	}

	@Test
	public void cancelAfterASecondStartCancelsTheNewRequest() throws Exception {
		// The 2 s header delays keep both requests in flight while the task is started twice and
		// cancelled.
		server.enqueue(new MockResponse().setBody("{\"total\":1}").setHeadersDelay(2, TimeUnit.SECONDS));
		server.enqueue(new MockResponse().setBody("{\"total\":2}").setHeadersDelay(2, TimeUnit.SECONDS));
		TotalTask task = task();
		task.start();
		server.takeRequest(5, TimeUnit.SECONDS);
		task.start();
		server.takeRequest(5, TimeUnit.SECONDS);

		task.cancel();

		assertEquals(Arrays.asList("cancel"), task.events);
	}

	@Test
	public void failingRequestWithRestartBacksOff() throws Exception {
		int closedPort;
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
		// so each attempt fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		TotalTask task = new TotalTask(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + closedPort + "/");
		task.needRestart = true;
		task.needLast = true;
		task.saveLast("{\"total\":1}");

		task.start();
		// Polls every 20 ms until three attempts are recorded, failing after 15 s.
		for (long end = System.currentTimeMillis() + 15000; task.attempts.size() < 3; Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
		// Stops further restarts once three attempts have been seen.
		task.needRestart = false;

		// retries wait 2 s, then 4 s
		long gap = task.attempts.get(2) - task.attempts.get(1);
		// With waits of 2 s then 4 s, attempts land near 0, 2000 and 6000 ms, so the second gap is
		// about 4000 ms. A fixed 2 s wait would give about 2000 ms and fail the 3000 ms bound.
		assertTrue("gap " + gap, gap >= 3000);
	}
}
