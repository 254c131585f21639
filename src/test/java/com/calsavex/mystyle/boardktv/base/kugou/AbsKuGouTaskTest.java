package com.calsavex.mystyle.boardktv.base.kugou;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.manager.HttpManger;

import java.io.Serializable;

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

	static class SongRequest extends AbsKuGouRequest {
		String keyword = "love song";
	}

	static class Songs implements Serializable {
		int total;
	}

	static class SongTask extends AbsKuGouTask<Songs> {
		final String host;

		SongTask(Context context, String host) {
			super(context, new SongRequest());
			this.host = host;
			method_type = HttpManger.MethodType.get;
		}

		@Override
		protected String getApiMethodName() {
			return "search";
		}

		@Override
		protected String getRequesturl() {
			return host;
		}

		@Override
		protected Songs praseJson(JSONObject json) throws Throwable {
			Songs songs = new Songs();
			songs.total = json.getInt("total");
			return songs;
		}
	}

	@Test
	public void subclassGetsAndParses() throws Exception {
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setBody("{\"total\":3}"));
		String host = server.url("/kg").toString();

		Songs songs = new SongTask(RuntimeEnvironment.getApplication(), host).get();

		assertEquals(3, songs.total);
		RecordedRequest request = server.takeRequest();
		assertEquals("GET", request.getMethod());
		assertEquals("/kg/search?keyword=love%20song", request.getPath());
		server.shutdown();
	}
}
