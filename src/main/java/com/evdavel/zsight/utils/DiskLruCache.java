package com.evdavel.zsight.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded cache of bitmaps in one folder. Each key is stored in its own file, named from
 * the key's MD5; when the files add up to more than the limit, the least recently used go first.
 * Files left by an earlier run count in least recently modified order.
 */
public class DiskLruCache {

	private static final String CACHE_FILENAME_PREFIX = "cache_";
	private static final int COMPRESS_QUALITY = 90;

	private final File mCacheDir;
	private final long mMaxCacheByteSize;
	private long mCacheByteSize = 0;
	/** File path to file length, in access order (eldest first). */
	private final Map<String, Long> mEntries = new LinkedHashMap<String, Long>(32, 0.75f, true);

	private DiskLruCache(File aCacheDir, long aMaxByteSize) {
		mCacheDir = aCacheDir;
		mMaxCacheByteSize = aMaxByteSize;
		File[] nFiles = aCacheDir.listFiles();
		if (nFiles != null) {
			Arrays.sort(nFiles, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
				}
			});
			for (File f : nFiles) {
				if (f.getName().startsWith(CACHE_FILENAME_PREFIX)) {
					mEntries.put(f.getPath(), f.length());
					mCacheByteSize += f.length();
				}
			}
		}
	}

	/**
	 * Opens (making it if needed) the cache in the folder, holding at most aMaxByteSize bytes.
	 */
	public static DiskLruCache openCache(Context aContext, File aCacheDir, long aMaxByteSize) {
		if (!aCacheDir.exists()) {
			aCacheDir.mkdirs();
		}
		return new DiskLruCache(aCacheDir, aMaxByteSize);
	}

	/**
	 * The folder aUniqueName under the external cache folder when external storage is mounted,
	 * under the internal cache folder otherwise.
	 */
	public static File getDiskCacheDir(Context aContext, String aUniqueName) {
		File nBase = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Utils.isExternalStorageRemovable()) {
			nBase = Utils.getExternalCacheDir(aContext);
		}
		if (nBase == null) {
			nBase = aContext.getCacheDir();
		}
		return new File(nBase, aUniqueName);
	}

	/**
	 * The file that holds (or would hold) the key's bitmap.
	 */
	public String createFilePath(String aKey) {
		return new File(mCacheDir, CACHE_FILENAME_PREFIX + MD5Utils.MD5(aKey)).getPath();
	}

	public synchronized boolean containsKey(String aKey) {
		String nPath = createFilePath(aKey);
		if (mEntries.containsKey(nPath)) {
			return true;
		}
		File nFile = new File(nPath);
		if (nFile.exists()) {
			// written by another instance on the same folder
			keep(nPath, nFile.length());
			return true;
		}
		return false;
	}

	public synchronized void put(String aKey, Bitmap aBitmap) {
		String nPath = createFilePath(aKey);
		OutputStream out = null;
		try {
			out = new FileOutputStream(nPath);
			aBitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
		} catch (Exception e) {
			LogUtils.e(true, "DiskLruCache put failed: " + e.getMessage());
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		File nFile = new File(nPath);
		if (nFile.exists()) {
			keep(nPath, nFile.length());
		}
	}

	/**
	 * The key's bitmap, or null when the cache does not hold it.
	 */
	public synchronized Bitmap get(String aKey) {
		if (!containsKey(aKey)) {
			return null;
		}
		String nPath = createFilePath(aKey);
		mEntries.get(nPath); // marks it as recently used
		return BitmapFactory.decodeFile(nPath);
	}

	public synchronized void remove(String aKey) {
		String nPath = createFilePath(aKey);
		Long nLength = mEntries.remove(nPath);
		if (nLength != null) {
			mCacheByteSize -= nLength;
		}
		new File(nPath).delete();
	}

	private void keep(String aPath, long aLength) {
		Long nOld = mEntries.put(aPath, aLength);
		mCacheByteSize += aLength - (nOld == null ? 0 : nOld);
		Iterator<Map.Entry<String, Long>> it = mEntries.entrySet().iterator();
		while (mCacheByteSize > mMaxCacheByteSize && it.hasNext()) {
			Map.Entry<String, Long> nEldest = it.next();
			if (nEldest.getKey().equals(aPath)) {
				continue;
			}
			new File(nEldest.getKey()).delete();
			mCacheByteSize -= nEldest.getValue();
			it.remove();
		}
	}
}
