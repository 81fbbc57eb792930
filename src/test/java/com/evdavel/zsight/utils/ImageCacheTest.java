/*
 * Tests the two-level image cache and the image fetcher. DiskLruCache must evict by total bytes,
 * dropping the least recently used entry first, and its entries must survive reopening.
 * ImageCache's memory layer must evict by bitmap bytes while the disk layer keeps the evicted
 * entries until remove. ImageFetcher must report a loaded or missing file to a PictureVideoView's
 * handler with a message code.
 */
package com.evdavel.zsight.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evdavel.zsight.ui.view.PictureVideoView;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each bitmap is 10×10 ARGB_8888, which is 400 bytes in memory.
	 */
	private static Bitmap bitmap(int color) {
		Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Test
	public void diskCacheDropsTheLeastRecentlyUsedPastItsLimit() {
		File dir = new File(app.getCacheDir(), "disk");
		// The probe cache measures how large one stored bitmap is on disk, because the compressed
		// size cannot be known beforehand.
		DiskLruCache probe = DiskLruCache.openCache(app, new File(app.getCacheDir(), "probe"), 1 << 20);
		probe.put("x", bitmap(Color.RED));
		long one = new File(probe.createFilePath("x")).length();
		assertTrue(one > 0);

		// The limit is two and a half entries, so two fit and a third forces one eviction.
		DiskLruCache cache = DiskLruCache.openCache(app, dir, one * 2 + one / 2);
		cache.put("a", bitmap(Color.RED));
		cache.put("b", bitmap(Color.RED));
		// Reading "a" makes it the most recently used entry, so adding "c" must evict "b" instead.
		assertNotNull(cache.get("a"));
		cache.put("c", bitmap(Color.RED));
		assertTrue(cache.containsKey("a"));
		assertFalse(cache.containsKey("b"));
		assertFalse(new File(cache.createFilePath("b")).exists());
		// Reopening the same directory with a large limit still finds "c", so entries persist on
		// disk.
		assertTrue(DiskLruCache.openCache(app, dir, 1 << 20).containsKey("c"));
	}

	@Test
	public void memoryCacheEvictsByBytesAndDiskKeepsTheRest() {
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams("mem");
		// 800 bytes hold exactly two of the 400-byte bitmaps.
		params.memCacheSize = 2 * 10 * 10 * 4;
		ImageCache cache = new ImageCache(app, params);
		cache.addBitmapToCache("k1", bitmap(Color.RED));
		cache.addBitmapToCache("k2", bitmap(Color.GREEN));
		// Touching k1 leaves k2 as the least recent entry, so adding k3 must push k2 out of
		// memory.
		cache.getBitmapFromMemCache("k1");
		cache.addBitmapToCache("k3", bitmap(Color.BLUE));
		assertNotNull(cache.getBitmapFromMemCache("k1"));
		assertNull(cache.getBitmapFromMemCache("k2"));
		assertNotNull(cache.getBitmapFromDiskCache("k2"));
		cache.remove("k2");
		assertNull(cache.getBitmapFromDiskCache("k2"));
	}

	@Test
	public void fetcherShowsTheFileInTheViewOrReportsItMissing() throws Exception {
		File file = new File(app.getCacheDir(), "20240101-1-2-dev-0-7.jpeg");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ImageFetcher fetcher = new ImageFetcher(app, 100);
		fetcher.setImageCache(new ImageCache(app, new ImageCache.ImageCacheParams("thumbs")));

		// The fetcher is expected to answer with message 0x130 for a file it shows and 0x131 for a
		// path that has no file.
		assertEquals(0x130, load(fetcher, file.getPath()));
		assertEquals(0x131, load(fetcher, file.getPath() + ".gone"));
	}

	private int load(ImageFetcher fetcher, String path) throws Exception {
		final List<Integer> got = new ArrayList<Integer>();
		PictureVideoView view = new PictureVideoView(app);
		view.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		});
		fetcher.loadImage(path, view);
		// Polls up to 200 times, 10 ms apart (about 2 s), and idles the main looper each time so
		// that a message posted from the loader's thread reaches the handler.
		for (int i = 0; i < 200 && got.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (got.get(0) == 0x130) {
			Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
			assertEquals(200, shown.getWidth()); // 400x200 halved once for a 100 px cell
		}
		return got.get(0);
	}
}
