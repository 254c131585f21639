/*
 * Checks library helpers against fixed inputs: the MD5 of "abc" taken from a string and from a
 * file, the file names derived from a url, and string preferences.
 */
package com.obtazo.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obtazo.library.abs.AbsApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AbsApplication.class)
public class LibraryUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void md5OfStringAndFile() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtil.getMD5Str("abc"));
		File file = folder.newFile("abc.txt");
		Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtil.getMd5ByFile(file));
		// A file that does not exist gives null rather than an exception.
		assertNull(DigestUtil.getMd5ByFile(new File(folder.getRoot(), "none")));
	}

	@Test
	public void urlToFilenameForms() {
		String url = "http://127.0.0.1/a/song.v2.mp3?id=7#top";
		String md5 = DigestUtil.getMD5Str(url);
		String cache = AbsApplication.getInstance().getCachePath();
		// The last path segment, without query or fragment, with every dot kept.
		assertEquals("song.v2.mp3", FileUtil.getFilename(url));
		// The cache name is the MD5 of the whole url, query and fragment included, with the
		// extension .mp3 added only when asked for.
		assertEquals(new File(cache, md5 + ".mp3").getPath(), FileUtil.urlToFilename(url, true));
		assertEquals(new File(cache, md5).getPath(), FileUtil.urlToFilename(url, false));
		assertEquals(FileUtil.urlToFilename(url, false), FileUtil.urlToFilename(url));
		// A url ending in a slash has no file name, so no extension is added even when asked for.
		assertEquals(new File(cache, DigestUtil.getMD5Str("http://127.0.0.1/dir/")).getPath(),
				FileUtil.urlToFilename("http://127.0.0.1/dir/", true));
	}

	@Test
	public void preferencesRoundTrip() {
		// An unset key reads null, or the given default; once written, the value with an
		// apostrophe comes back and the default is ignored.
		assertNull(PreferencesUtil.readString("lib_key"));
		assertEquals("def", PreferencesUtil.readString("lib_key", "def"));
		PreferencesUtil.writeString("lib_key", "it's");
		assertEquals("it's", PreferencesUtil.readString("lib_key"));
		assertEquals("it's", PreferencesUtil.readString("lib_key", "def"));
	}
}
