/*
 * Runs a small subclass of AbsKuGouTask against a MockWebServer, or a port where nothing listens,
 * and checks what its listener hears. SongTask registers itself as its own listener, turns each
 * callback into a string in events, and timestamps each call to getApiMethodName in attempts. The
 * tests cover four cases: a blocking get() that parses the JSON reply, a 500 reply that counts
 * only as a failure, a cancel after a second start, and the widening pause between restarts of a
 * failing request.
 */
package com.calsavex.mystyle.boardktv.base.kugou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obtazo.library.abs.AbsApplication;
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
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AbsApplication.class)
public class AbsKuGouTaskTest {

	/**
	 * Its keyword field is expected to reach the server as the query "keyword=love%20song" of the
	 * GET.
	 */
	static class SongRequest extends AbsKuGouRequest {
		String keyword = "love song";
	}

	/**
	 * Holds the one value praseJson reads from the reply.
	 */
	static class Songs implements Serializable {
		int total;
	}

	/** Records what its listener is told and when each attempt starts. */
	static class SongTask extends AbsKuGouTask<Songs> implements OnTaskCompleteListener<Songs> {
		/**
		 * Used as the base URL, so with "/kg" the request path becomes "/kg/search?…".
		 */
		final String host;
		/**
		 * Thread-safe lists because the test thread reads them while attempts run elsewhere, as
		 * the polling loop in the back-off test requires.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();
		final List<Long> attempts = new CopyOnWriteArrayList<>();

		SongTask(Context context, String host) {
			super(context, new SongRequest());
			this.host = host;
			// With GET, the request's fields travel in the query string, which the first test
			// checks.
			method_type = HttpManger.MethodType.get;
			// The task reports to itself, so every outcome lands in events.
			addListener(this);
		}

		@Override
		protected String getApiMethodName() {
			// Each call is counted as one attempt and timed, which lets the back-off test measure
			// the pauses between attempts.
			attempts.add(System.currentTimeMillis());
			return "search";
		}

		@Override
		protected String getRequesturl() {
			return host;
		}

		@Override
		protected Songs praseJson(JSONObject json) throws Throwable {
			Songs songs = new Songs();
			// getInt throws when "total" is missing or not a number.
			songs.total = json.getInt("total");
			return songs;
		}

		@Override
		public void onTaskComplete(Songs result, boolean isCache) {
			events.add(isCache ? "cache" : "complete");
		}

		@Override
		public void onTaskLoadMoreComplete(Songs result) {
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

	@Test
	public void subclassGetsAndParses() throws Exception {
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setBody("{\"total\":3}"));
		String host = server.url("/kg").toString();

		// get() blocks until the reply is parsed and returns the result.
		Songs songs = new SongTask(RuntimeEnvironment.getApplication(), host).get();

		assertEquals(3, songs.total);
		RecordedRequest request = server.takeRequest();
		assertEquals("GET", request.getMethod());
		assertEquals("/kg/search?keyword=love%20song", request.getPath());
		server.shutdown();
	}

	@Test
	public void errorReplyIsOnlyAFailureAndFreesItsConnection() throws Exception {
		MockWebServer server = new MockWebServer();
		// A 500 reply followed by a good one, both for the same task.
		server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
		server.enqueue(new MockResponse().setBody("{\"total\":3}"));
		SongTask task = new SongTask(RuntimeEnvironment.getApplication(), server.url("/kg").toString());

		// The 500 gives null and exactly one "failed 500" event, with the HTTP code as failedType
		// and no completion event.
		assertNull(task.get());
		assertEquals(Arrays.asList("failed 500"), task.events);

		assertEquals(3, task.get().total);
		// Skips the first recorded request, so the next takeRequest is the second call.
		server.takeRequest();
		// the error reply's connection was given back, so the next request goes over it
		assertEquals(1, server.takeRequest().getSequenceNumber());
		server.shutdown();
	}

	@Test
	public void cancelAfterASecondStartCancelsTheNewRequest() throws Exception {
		MockWebServer server = new MockWebServer();
		// Each reply holds back its headers for 2 s, so both requests are still open when cancel()
		// runs.
		server.enqueue(new MockResponse().setBody("{\"total\":1}").setHeadersDelay(2, TimeUnit.SECONDS));
		server.enqueue(new MockResponse().setBody("{\"total\":2}").setHeadersDelay(2, TimeUnit.SECONDS));
		SongTask task = new SongTask(RuntimeEnvironment.getApplication(), server.url("/kg").toString());
		task.start();
		// Waits until the first request has reached the server before restarting, so the second
		// start replaces a request that is really in flight.
		server.takeRequest(5, TimeUnit.SECONDS);
		task.start();
		server.takeRequest(5, TimeUnit.SECONDS);

		task.cancel();

		// Exactly one cancel event is expected, already present when cancel() returns, and nothing
		// from the replaced first request.
		assertEquals(Arrays.asList("cancel"), task.events);
		server.shutdown();
	}

	@Test
	public void failingRequestWithRestartBacksOff() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket at once gives a free local port where connections
		// are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		SongTask task = new SongTask(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + closedPort + "/kg");
		task.needRestart = true;
		task.needLast = true;
		task.saveLast("{\"total\":1}");

		task.start();
		// Polls every 20 ms, for up to 15 s, until three attempts have started.
		for (long end = System.currentTimeMillis() + 15000; task.attempts.size() < 3; Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
		// Stops further restarts once the needed attempts have been seen.
		task.needRestart = false;

		// retries wait 2 s, then 4 s
		long gap = task.attempts.get(2) - task.attempts.get(1);
		// Attempts 0, 1 and 2 start near t, t+2000 and t+6000 ms, so this gap is about 4000 ms;
		// the bound of 3000 leaves a second of slack.
		assertTrue("gap " + gap, gap >= 3000);
	}
}
