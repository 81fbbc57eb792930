package com.evdavel.zsight.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

/**
 * The bitmaps the gallery has loaded: a memory cache bounded in bytes, backed by a disk cache in
 * a folder named after the cache. An activity keeps its cache across configuration changes in a
 * retained fragment, so a rotated screen finds the bitmaps again.
 */
public class ImageCache {

	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5;
	private static final long DISK_CACHE_SIZE = 1024 * 1024 * 10;

	private final LruCache<String, Bitmap> mMemoryCache;
	private final DiskLruCache mDiskCache;

	public ImageCache(Context aContext, ImageCacheParams aParams) {
		mMemoryCache = new LruCache<String, Bitmap>(aParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Utils.getBitmapSize(bitmap);
			}
		};
		mDiskCache = DiskLruCache.openCache(aContext,
				DiskLruCache.getDiskCacheDir(aContext, aParams.uniqueName), DISK_CACHE_SIZE);
	}

	public static ImageCache findOrCreateCache(FragmentActivity aActivity, String aUniqueName) {
		return findOrCreateCache(aActivity, new ImageCacheParams(aUniqueName));
	}

	/**
	 * The cache this activity made before under the same name (also before a rotation), or a new
	 * one kept for it.
	 */
	public static ImageCache findOrCreateCache(FragmentActivity aActivity, ImageCacheParams aParams) {
		String nTag = "ImageCache." + aParams.uniqueName;
		FragmentManager fm = aActivity.getSupportFragmentManager();
		RetainFragment nHolder = (RetainFragment) fm.findFragmentByTag(nTag);
		if (nHolder == null) {
			nHolder = new RetainFragment();
			fm.beginTransaction().add(nHolder, nTag).commitAllowingStateLoss();
		}
		if (nHolder.mCache == null) {
			nHolder.mCache = new ImageCache(aActivity.getApplicationContext(), aParams);
		}
		return nHolder.mCache;
	}

	public void addBitmapToCache(String aKey, Bitmap aBitmap) {
		if (aKey == null || aBitmap == null) {
			return;
		}
		if (mMemoryCache.get(aKey) == null) {
			mMemoryCache.put(aKey, aBitmap);
		}
		if (!mDiskCache.containsKey(aKey)) {
			mDiskCache.put(aKey, aBitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String aKey) {
		return mMemoryCache.get(aKey);
	}

	public Bitmap getBitmapFromDiskCache(String aKey) {
		return mDiskCache.get(aKey);
	}

	/**
	 * Forgets the key in memory and on disk, as when its file was deleted.
	 */
	public void remove(String aKey) {
		mMemoryCache.remove(aKey);
		mDiskCache.remove(aKey);
	}

	public static class ImageCacheParams {
		public String uniqueName;
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

		public ImageCacheParams(String aUniqueName) {
			uniqueName = aUniqueName;
		}
	}

	/**
	 * A fragment without a view that outlives its activity's configuration changes.
	 */
	public static class RetainFragment extends Fragment {
		ImageCache mCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
