/*
 * Runs FileDownLoadManager.download against a MockWebServer and a temporary folder, using the
 * 20000 bytes of data as the file. The download helper passes a Recorder as the observer and pumps
 * the main looper until the Recorder reports finish or failure. Two tests instead call download on
 * a worker thread and read the returned File. The cases covered are a whole download, a resume
 * with Range after a reset connection, an existing target, repeated 404s, a server that ignores
 * Range, a chunked body, and a worker joining a download of the same url as it ends.
 */
package com.obtazo.library.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.dbhelper.DownloadInfoDbHelper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = AbsApplication.class)
public class FileDownLoadManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MockWebServer server = new MockWebServer();

	private final byte[] data = new byte[20000];

	/** Records what the observer is told, on the main thread. */
	private static class Recorder extends FileDownLoadManager.DownloadObserver {
		final List<Integer> percents = new ArrayList<>();
		long size = -1;
		File finished;
		int failCode;
		/**
		 * Set by either finish or fail; download() polls it.
		 */
		boolean done;

		@Override
		public void onDownloadStart(String url, long totalSize) {
			size = totalSize;
		}

		@Override
		public void onDownloadInProgress(String url, int percent) {
			percents.add(percent);
		}

		@Override
		public void onDownloadFinish(String url, File path) {
			finished = path;
			done = true;
		}

		@Override
		public void onDownloadFail(String url, int errorCode, String errorString) {
			failCode = errorCode;
			done = true;
		}
	}

	@Before
	public void setUp() {
		for (int i = 0; i < data.length; i++) {
			// A repeating byte pattern, so any byte written at the wrong offset breaks the array
			// comparisons.
			data[i] = (byte) (i * 31);
		}
	}

	@After
	public void tearDown() throws IOException {
		server.shutdown();
	}

	private Recorder download(String url, File target) throws InterruptedException {
		Recorder recorder = new Recorder();
		FileDownLoadManager.download(url, target.getPath(), recorder);
		long end = System.currentTimeMillis() + 30000;
		while (!recorder.done && System.currentTimeMillis() < end) {
			// The observer is told on the main thread, which here is the test thread, so its
			// posted calls run only when this idles the looper.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("download ended", recorder.done);
		return recorder;
	}

	@Test
	public void wholeDownloadReportsProgressAndWritesTheFile() throws Exception {
		server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
		File target = new File(folder.getRoot(), "whole.bin");

		Recorder recorder = download(server.url("/whole.bin").toString(), target);

		assertEquals(target, recorder.finished);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
		assertEquals(data.length, recorder.size);
		// The percents must end at 100 and never go down.
		assertEquals(Integer.valueOf(100), recorder.percents.get(recorder.percents.size() - 1));
		for (int i = 1; i < recorder.percents.size(); i++) {
			assertTrue(recorder.percents.get(i) >= recorder.percents.get(i - 1));
		}
		// No file remains at the target path plus .tmp.
		assertFalse(new File(target.getPath() + ".tmp").exists());
	}

	@Test
	public void cutDownloadResumesWithRange() throws Exception {
		// The first connection is reset half way through the body; a request with Range gets the rest.
		server.setServerSocketFactory(resetFirstConnection());
		final List<String> ranges = new ArrayList<>();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String range = request.getHeader("Range");
				ranges.add(range);
				if (range == null) {
					// At 1024 bytes every 20 ms the body takes about 400 ms, so the client has
					// read part of it when the connection is cut.
					return new MockResponse().setBody(new Buffer().write(data)).throttleBody(1024, 20, TimeUnit.MILLISECONDS)
							.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
				}
				// Range has the form "bytes=N-", and dropping the prefix and the trailing dash
				// leaves N. For example, "bytes=10240-" is answered with 206 and the last 9760
				// bytes.
				int start = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
				return new MockResponse().setResponseCode(206)
						.setBody(new Buffer().write(Arrays.copyOfRange(data, start, data.length)));
			}
		});
		String url = server.url("/cut.bin").toString();
		File target = new File(folder.getRoot(), "cut.bin");

		Recorder recorder = download(url, target);

		assertEquals(2, ranges.size());
		assertNull(ranges.get(0));
		// The resume starts at a nonzero offset, so the bytes already kept were not fetched again.
		assertTrue(ranges.get(1), ranges.get(1).matches("bytes=[1-9][0-9]*-"));
		assertEquals(target, recorder.finished);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
		DownloadInfoDbHelper helper = new DownloadInfoDbHelper();
		// Once the download has finished, no row for the url remains in the download table.
		assertNull(helper.queryOne(url));
		helper.close();
	}

	@Test
	public void existingFileIsReportedFinishedWithoutRequest() throws Exception {
		// newFile creates the target empty, and its existence alone makes download report it
		// finished without any request.
		File target = folder.newFile("exists.bin");

		Recorder recorder = download(server.url("/exists.bin").toString(), target);

		assertEquals(target, recorder.finished);
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void notFoundFailsAfterRetries() throws Exception {
		// Five 404 replies are queued; the request count below shows the manager tries exactly
		// five times before failing with 404.
		for (int i = 0; i < 5; i++) {
			server.enqueue(new MockResponse().setResponseCode(404));
		}
		File target = new File(folder.getRoot(), "missing.bin");

		Recorder recorder = download(server.url("/missing.bin").toString(), target);

		assertEquals(404, recorder.failCode);
		assertNull(recorder.finished);
		assertEquals(5, server.getRequestCount());
		// A failed download leaves no file at the target.
		assertFalse(target.exists());
	}

	@Test
	public void resumeAnsweredWithTheWholeFileStartsOver() throws Exception {
		server.setServerSocketFactory(resetFirstConnection());
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				MockResponse whole = new MockResponse().setBody(new Buffer().write(data));
				if (request.getHeader("Range") != null) {
					return whole; // a server that ignores Range
				}
				return whole.throttleBody(1024, 20, TimeUnit.MILLISECONDS).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
			}
		});
		File target = new File(folder.getRoot(), "norange.bin");

		Recorder recorder = download(server.url("/norange.bin").toString(), target);

		assertEquals(target, recorder.finished);
		// Two requests: the cut one and one resume answered 200 with the whole body. The file
		// matching data shows the partial bytes were dropped rather than appended to.
		assertEquals(2, server.getRequestCount());
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void bodyWithoutContentLengthIsWritten() throws Exception {
		// Sent in chunks of 4096 bytes, with no Content-Length header.
		server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(data), 4096));
		File target = new File(folder.getRoot(), "chunked.bin");

		Recorder recorder = download(server.url("/chunked.bin").toString(), target);

		assertEquals(target, recorder.finished);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void failedDownloadOnAWorkerThreadGivesNull() throws Exception {
		for (int i = 0; i < 5; i++) {
			server.enqueue(new MockResponse().setResponseCode(404));
		}
		String url = server.url("/missing.bin").toString();
		File target = new File(folder.getRoot(), "missing.bin");
		// Preset to the target so that assertNull proves download returned null.
		File[] result = {target};
		// Called off the main thread with no observer, download returns the File or null, read
		// here after the join.
		Thread worker = new Thread(() -> result[0] = FileDownLoadManager.download(url, target.getPath(), null));
		worker.start();
		worker.join(30000);

		assertNull(result[0]);
	}

	@Test
	public void workerJoiningAsTheDownloadEndsGetsTheFile() throws Exception {
		server.enqueue(new MockResponse().setBody(new Buffer().write(data)).throttleBody(1024, 50, TimeUnit.MILLISECONDS));
		String url = server.url("/join.bin").toString();
		File target = new File(folder.getRoot(), "join.bin");
		FileDownLoadManager.download(url, target.getPath(), new Recorder());
		// The manager's static map of running downloads by url; the test locks on the entry for
		// this url.
		Map<String, ?> running = ReflectionHelpers.getStaticField(FileDownLoadManager.class, "downloadingUrls");
		File[] joined = new File[1];
		Thread worker = new Thread(() -> joined[0] = FileDownLoadManager.download(url, target.getPath(), new Recorder()));
		// A daemon, so a worker still stuck after the 5 s join does not keep the JVM alive.
		worker.setDaemon(true);

		// the worker joins the running download but is held at the observer set until it has ended
		synchronized (running.get(url)) {
			worker.start();
			// BLOCKED means the worker is waiting for this entry's monitor, which the test holds.
			while (worker.getState() != Thread.State.BLOCKED) {
				Thread.sleep(5);
			}
			// The first download ends while the worker is still held, so the worker joins a
			// download that has already finished.
			while (FileDownLoadManager.isDownloading(url)) {
				Thread.sleep(20);
			}
		}
		worker.join(5000);

		assertEquals(target, joined[0]);
	}

	/** The first connection's close is turned into a reset (linger 0), which the client sees as an error. */
	private static ServerSocketFactory resetFirstConnection() {
		// Only the no-argument form is implemented and the other forms throw, so a caller that
		// needs a port-bound socket fails.
		return new ServerSocketFactory() {
			// Counts the connections accepted so far; only the first gets the reset.
			private int accepted;

			private ServerSocket lingerless() throws IOException {
				return new ServerSocket() {
					@Override
					public Socket accept() throws IOException {
						Socket socket = super.accept();
						if (accepted++ == 0) {
							// SO_LINGER on with a 0 s timeout makes close send a reset instead of
							// a normal close, which fails the client's read.
							socket.setSoLinger(true, 0);
						}
						return socket;
					}
				};
			}

			@Override
			public ServerSocket createServerSocket() throws IOException {
				return lingerless();
			}

			@Override
			public ServerSocket createServerSocket(int port) throws IOException {
				throw new UnsupportedOperationException();
			}

			@Override
			public ServerSocket createServerSocket(int port, int backlog) throws IOException {
				throw new UnsupportedOperationException();
			}

			@Override
			public ServerSocket createServerSocket(int port, int backlog, java.net.InetAddress address) throws IOException {
				throw new UnsupportedOperationException();
			}
		};
	}
}
