/*
 * Shows images from local file paths in ImageView widgets, caching decoded bitmaps in a two-level
 * memory scheme. It holds 5 strong entries before demoting to soft references and purges both
 * levels 5 seconds after the latest loadImage call. loadImage tags the view with the path and
 * either shows a cached bitmap or starts an ImageLoadTask. The task decodes the file off the UI
 * thread, caches the bitmap and shows it if the tag still matches.
 */
package com.evdavel.zsight.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocaImageLoader {
	
	private static final String TAG = "LocaImageLoader";

	private static final int MAX_CAPACITY = 5;
	private static final long DELAY_BEFORE_PURGE = 5 * 1000;
	
	/**
	 * Set by each loadImage call and read by the background task only when it decodes, so a task
	 * decodes at the size given by the most recent call, not necessarily the call that started it.
	 */
	private int mWidth = 0,mHeight = 0;
	
	private int defaultImageId;
	
	/**
	 * Access-ordered map; when an insert brings it to 6 entries, the least recently used entry
	 * moves to mSecondLevelCache as a soft reference.
	 */
	private HashMap<String, Bitmap> mFirstLevelCache = new LinkedHashMap<String, Bitmap>(MAX_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			if (size() > MAX_CAPACITY) {
				mSecondLevelCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			}
			return false;
		}
	};
	
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSecondLevelCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(MAX_CAPACITY / 2);
	
	private Runnable mClearCache = new Runnable() {
		@Override
		public void run() {
			clear();
		}};
	private Handler mPurgeHandler = new Handler();
	
	private void resetPurgeTimer() {
		mPurgeHandler.removeCallbacks(mClearCache);
		mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
	}
	
	private void clear() {
		mFirstLevelCache.clear();
		mSecondLevelCache.clear();
	}
	
	public Bitmap getBitmapFromCache(String key) {
		Bitmap bitmap = getFromFirstLevelCache(key);
		if (bitmap == null) {
			bitmap = getFromSecondLevelCache(key);
		}
		return bitmap;
	}
	
	private Bitmap getFromSecondLevelCache(String key) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> reference = mSecondLevelCache.get(key);
		if (reference != null) {
			bitmap = reference.get();
			if (bitmap == null) {
				mSecondLevelCache.remove(key);
			}
		}
		return bitmap;
	}
	
	private Bitmap getFromFirstLevelCache(String key) {
		synchronized (mFirstLevelCache) {
			final Bitmap bitmap = mFirstLevelCache.get(key);// 如果找到的话，把元素重新放入linkedhashmap，使其成为最近使用的元素
			if (bitmap != null) {
				mFirstLevelCache.remove(key);
				mFirstLevelCache.put(key, bitmap);
			}
			return bitmap;
		}
	}
	
	public void setDefaultImageRes(int aImageId) {
		this.defaultImageId = aImageId;
	}
	
	/**
	 * The cache key is the path alone, with no size in it, so a path already cached at one size is
	 * shown at that size even when another size is requested. An empty path starts no task and
	 * leaves the view's current image in place.
	 */
	public void loadImage(String aPath, ImageView aCtlImage ,int aWidth,int aHeight) {
		mWidth = aWidth;
		mHeight = aHeight;
		resetPurgeTimer();
		aCtlImage.setTag(aPath);
		Bitmap bitmap = getBitmapFromCache(aPath);
		if (bitmap == null) {
			if (aPath.length() > 0) {
				ImageLoadTask task = new ImageLoadTask();
				task.execute(aPath, aCtlImage);
			}
		} else {
			if(aCtlImage.getTag().equals(aPath)) {
				aCtlImage.setImageBitmap(bitmap);
			}
		}
	}
	
	public void addImage2Cache(String aUrl,Bitmap value){
		
		if (value == null || aUrl == null) {
			return;
		}
		synchronized (mFirstLevelCache) {
			mFirstLevelCache.put(aUrl, value);
		}
		
	}
	
	// 从本地文件加载图片
	private Bitmap loadImageFromSDCard(String aPath) {
		String fileName = aPath;
		File file = new File(fileName); 
		if(!file.exists())
			return null;
		
		// A missing file yields null, and onPostExecute then leaves the view unchanged.
		return Utils.decodeFile(fileName,mWidth, mHeight, true);
	}
	

	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		String url;
		ImageView imageView;
		@Override
		protected Bitmap doInBackground(Object... aParams) {
			url = (String)aParams[0];
			imageView = (ImageView)aParams[1];
			return loadImageFromSDCard(url);
		}

		@Override
		protected void onPostExecute(Bitmap aResult) {
			if (aResult == null) {
				return;
			}
			if (aResult != null) {
				addImage2Cache(url, aResult);
				if(imageView.getTag().equals(url)){
					imageView.setImageBitmap(aResult);
				}
			}
		}
	}
}
