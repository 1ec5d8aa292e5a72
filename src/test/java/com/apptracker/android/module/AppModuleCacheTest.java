/*
 * Robolectric tests for the ad cache's files. Ads are saved under names built from placement and
 * timestamp. Reading a placement's cache removes expired ads, objects that are not ads and videos
 * without an ad, and returns the ad with the lowest timestamp. Deleting an ad also removes its
 * video. Encryption round-trips with the built-in key or a given one.
 */
package com.apptracker.android.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppModuleCacheTest {
	@Before
	public void init() {
		// Runs before each test, so every test uses the cache set up with the Robolectric
		// application.
		AppModuleCache.init(RuntimeEnvironment.getApplication());
	}

	private static File save(String placement, long timeStamp, String json) throws Exception {
		File f = AppModuleCache.getAdFileName(placement, timeStamp);
		// The ad is saved with timeStamp 0; the getTimeStamp assertion in the first test shows
		// that reading restores it from the file name.
		assertTrue(AppModuleCache.saveAdToFile(f, AppAd.createWithJsonData(new JSONObject(json))));
		return f;
	}

	private static File video(String placement, long timeStamp) throws Exception {
		File f = AppModuleCache.getVideoFileName(placement, timeStamp);
		// An empty file is enough, because only the video's name is matched against the ads.
		assertTrue(f.createNewFile());
		return f;
	}

	@Test
	public void readingTheCacheDropsExpiredAdsOtherObjectsAndOrphanVideosAndGivesTheOldestAd() throws Exception {
		File expired = save("p", 100, "{\"html\": \"old\", \"cacheExpiry\": 1}");
		// cacheExpiry of 1 s against a file last modified 5 s ago makes this ad expired, whatever
		// its timestamp.
		expired.setLastModified(System.currentTimeMillis() - 5000);
		File newer = save("p", 300, "{\"html\": \"newer\"}");
		File kept = save("p", 200, "{\"html\": \"kept\"}");
		File keptVideo = video("p", 200);
		File orphan = video("p", 400);
		File other = save("q", 50, "{\"html\": \"other\"}");
		// Serializing an ArrayList and encrypting it like a real ad means only the type check
		// after decryption can reject it.
		File foreign = AppModuleCache.getAdFileName("p", 150); // another object than an ad, under the built-in key
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(new ArrayList<String>());
		Files.write(foreign.toPath(), AppModuleCache.encryptDataWithKey(bytes.toByteArray()));

		AppAd ad = AppModuleCache.getAvailableAdFromCache("p");
		// Of p's files, 100 is expired and 150 is not an ad, so 200 is the lowest left and wins
		// over 300; q's ad at 50 is never considered for p.
		assertEquals("kept", ad.getHtml());
		assertEquals(200, ad.getTimeStamp());
		assertFalse(expired.exists() || foreign.exists());
		// The video at 400 has no ad with its timestamp, so it goes, while the one at 200 matches
		// the kept ad and stays.
		assertFalse(orphan.exists());
		assertTrue(newer.exists() && keptVideo.exists() && other.exists());
	}

	@Test
	public void deletesFilesByAdFileByTimeStampOrAll() throws Exception {
		File ad = save("p", 100, "{\"html\": \"a\"}");
		File adVideo = video("p", 100);
		File second = save("p", 200, "{\"html\": \"b\"}");
		File secondVideo = video("p", 200);
		// The timestamp is read back from the file's name; a name outside the ad pattern gives 0.
		assertEquals(200, AppModuleCache.getTimeStampFromAdFile(second));
		assertEquals(0, AppModuleCache.getTimeStampFromAdFile(new File("not-an-ad")));

		AppModuleCache cache = new AppModuleCache();
		assertTrue(cache.deleteFilesByAdFile(ad));
		assertFalse(ad.exists() || adVideo.exists());
		assertTrue(AppModuleCache.deleteFilesByTimeStampOfAdFile(second));
		assertFalse(second.exists() || secondVideo.exists());

		save("p", 300, "{\"html\": \"c\"}");
		video("q", 400);
		assertTrue(cache.deleteAllCacheFiles());
		// deleteAllCacheFiles empties the whole cache folder, across placements and file kinds.
		assertEquals(0, new File(AppModuleCache.getCacheDirPath()).list().length);
	}

	@Test
	public void encryptionRoundTripsAndAWrongKeyGivesNull() throws Exception {
		byte[] data = "some ad".getBytes("UTF-8");
		byte[] key = "0123456789abcdef".getBytes("UTF-8");
		byte[] iv = "an iv".getBytes("UTF-8");
		byte[] encrypted = AppModuleCache.encryptData(data, key, iv);
		// Reading the bytes as ISO-8859-1 maps each byte to one char, so contains would find the
		// plain text if it were left unencrypted.
		assertFalse(new String(encrypted, "ISO-8859-1").contains("some ad"));
		assertArrayEquals(data, AppModuleCache.decryptData(encrypted, key, iv));
		// A wrong key of the right length gives null rather than an exception or other bytes.
		assertNull(AppModuleCache.decryptData(encrypted, "fedcba9876543210".getBytes("UTF-8"), iv));
		// A 5-byte key makes encryptData give null, while the 16-byte key above works.
		assertNull(AppModuleCache.encryptData(data, "short".getBytes("UTF-8"), iv));

		assertArrayEquals(data, AppModuleCache.decryptDataWithKey(AppModuleCache.encryptDataWithKey(data)));
	}
}
