/*
 * Stores DownloadInfo rows whose url holds both quote characters and updates one of them. It then
 * checks query, queryOne, query by a column map, and delete against that row.
 */
package com.obtazo.library.dbhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.model.DownloadInfo;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AbsApplication.class)
public class DownloadInfoDbHelperTest {

	@Test
	public void saveUpdateQueryDeleteWithQuotedValue() {
		String url = "http://127.0.0.1/it's \"a\" song.mp3";
		DownloadInfoDbHelper helper = new DownloadInfoDbHelper();
		DownloadInfo info = new DownloadInfo(url);
		info.read = 100;
		helper.saveOrUpdate(info, false);
		helper.saveOrUpdate(new DownloadInfo("http://127.0.0.1/other"), false);

		info.read = 4000;
		info.newPercent = 40.5f;
		// The same url again, so this updates the first row; the count of 2 below shows that no
		// third row was added.
		helper.saveOrUpdate(info, false);

		assertEquals(2, helper.query().size());
		DownloadInfo stored = helper.queryOne(url);
		assertEquals(url, stored.url);
		assertEquals(4000, stored.read);
		assertEquals(40.5f, stored.newPercent, 0f);
		HashMap<String, Object> condition = new HashMap<>();
		condition.put("url", url);
		condition.put("read", 4000);
		assertEquals(1, helper.query(condition).size());
		// The map still holds the url, so this asks for that url with read 100, a value the update
		// replaced.
		condition.put("read", 100);
		assertEquals(0, helper.query(condition).size());

		// delete returns the number of rows removed, here 1.
		assertEquals(1, helper.delete(stored));
		assertNull(helper.queryOne(url));
		assertEquals(1, helper.query().size());
		helper.close();
	}
}
